/*
 * Holds JSON keys in insertion order. Nested fastjson objects become UTSJSONObjects on fill, and
 * are turned back on toJSONObject.
 */
package io.dcloud.uts

import com.alibaba.fastjson.JSONObject

/**
 * An object parsed from JSON text. Nested objects become UTSJSONObjects too.
 */
class UTSJSONObject {

    private val values = LinkedHashMap<String, Any?>()

    fun fillJSON(jsonObject: JSONObject) {
        for ((key, value) in jsonObject) {
            values[key] = if (value is JSONObject) {
                UTSJSONObject().also { it.fillJSON(value) }
            } else {
                value
            }
        }
    }

    fun toJSONObject(): JSONObject {
        // The ordered JSONObject keeps the same key order as values.
        val jsonObject = JSONObject(true)
        for ((key, value) in values) {
            jsonObject[key] = if (value is UTSJSONObject) value.toJSONObject() else value
        }
        return jsonObject
    }
}
