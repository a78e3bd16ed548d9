/*
 * Converts between JSON text and UTSJSONObject through fastjson; parse fills a new UTSJSONObject
 * from a parsed JSONObject, and stringify picks a serializer by the argument's type.
 */
package io.dcloud.uts

import com.alibaba.fastjson.JSONObject

object JSON {

    fun parse(inputString: String): UTSJSONObject {
        var utsObject = UTSJSONObject()
        val jsonObject = com.alibaba.fastjson.JSON.parseObject(inputString)
        utsObject.fillJSON(jsonObject)
        return utsObject
    }

    fun stringify(inputObject: Any?): String {
        if (inputObject == null) {
            // A null argument gives the four-letter text null, as JSON writes it.
            return "null";
        }
        if (inputObject is JSONObject) {
            return inputObject.toJSONString()
        }
        if (inputObject is UTSJSONObject) {
            return inputObject.toJSONObject().toJSONString()
        }
        return com.alibaba.fastjson.JSON.toJSONString(inputObject)

    }
}
