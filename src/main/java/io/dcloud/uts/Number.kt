package io.dcloud.uts

/**
 * 是否有限数
 */
fun isFinite(number: Number): Boolean {
    // Only Double and Float can hold infinity or NaN. Every other Number kind, including the
    // integer kinds and BigDecimal, falls through to the final return true.
    if (number is Double) {
        return !number.isInfinite() && !number.isNaN()
    }
    if (number is Float) {
        return !number.isInfinite() && !number.isNaN()
    }
    return true
}

/**
 * 是否非数字
 */
fun isNaN(number: Number): Boolean {
    // Integer kinds have no NaN value, so anything other than Double or Float reaches the final
    // return false.
    if (number is Double) {
        return number.isNaN()
    }
    if (number is Float) {
        return number.isNaN()
    }
    return false
}
/**
 * 将字符串转换为浮点数。
 * @param  string 	要被解析的字符串。
 * @return 返回从该字符串解析出来的浮点数。如果该字符串不能被转换为数字，则返回 NaN。
 */
fun parseFloat(string:String):Number{
    // The whole string must parse as a double, so "3.5" gives 3.5 while "3.5px" or an empty string
    // gives NaN. The result is always a Double.
    return string.toDoubleOrNull()?:Double.NaN
}

/**
 * 将字符串转换为整数。
 * @param  string	要被解析的字符串
 * @param  radix	要解析的数字的基数。该值介于 2 ~ 36 之间。
 * @return 返回从该字符串解析出来的数字。如果该字符串不能被转换为数字，则返回 NaN。
 */
fun parseInt(string:String,radix:Number? = 10):Number{
    // A successful parse returns an Int and a failure returns Double.NaN, so the Number kind
    // differs by outcome. For example, parseInt("ff", 16) gives 255, while parseInt("12.5") gives
    // NaN because every character must be a digit of the radix. Text beyond the Int range, such as
    // "2147483648", also gives NaN. A radix outside 2..36 makes toIntOrNull throw
    // IllegalArgumentException instead.
    return  (if (radix != null) string.toIntOrNull(radix.toInt()) else string.toIntOrNull()) ?: Double.NaN
}


/**
 * 把对象的值转换为指定位数小数的字符串。
 * @param  fractionDigits 小数点后的位数。
 * @return 数字对象的字符串表示，小数点后显示指定的位数。
 */
fun Number.toFixed(fractionDigits: Number = 0):String{
    // fractionDigits is spliced into the pattern as text, so 2 gives "%.2f". With formatArgument
    // turning Int 5 into 5.0, 5.toFixed(2) yields "5.00" and 3.14159.toFixed(2) yields "3.14".
    // Rounding and the decimal separator follow String.format under the default locale.
    return String.format("%.${fractionDigits}f", this.formatArgument())
}

/**
 * %f and %g reject an integer argument, so a whole number of any kind is passed as Double, which
 * holds integers exactly up to 2^53.
 */
private fun Number.formatArgument(): Any =
    if (this is Float || this is Double || this is java.math.BigDecimal) this else this.toDouble()


/**
 * 把数字格式化为指定的长度。
 * @param  precision	规定必须包含的数字位数（位于小数点之前和之后），小于等于 0 时按 16 位处理。
 * @return 返回数值的字符串表示，或者使用指数记数法格式的字符串表示。
 */
fun Number.toPrecision(precision: Number):String{
    // %g picks fixed or exponent notation from the magnitude. For example, 123.456.toPrecision(4)
    // gives "123.5", while 0.000012345.toPrecision(2) gives "1.2e-05" before the next step. A
    // precision of 0 or less is replaced by 16.
    var v = String.format("%.${if (precision.toInt() <= 0) 16 else precision}g", this.formatArgument())
  // Java prints at least two exponent digits. Dropping one leading zero turns "1.2e-05" into
  // "1.2e-5", while exponents such as "e+10" are left unchanged.
  return  v.replace("e+0","e+").replace("e-0","e-")
}
/**
 * The mixed-primitive compareTo overload does the widening, so Int 3 against Long 3L compares as
 * Long and returns 0. This operator backs <, >, <= and >= between Number values.
 */
operator fun Number.compareTo(other: Number): Int {
    return  if (this is Byte) {
        when(other){
            is Byte -> this.compareTo(other.toByte())
            is Short -> this.compareTo(other.toShort())
            is Int -> this.compareTo(other.toInt())
            is Long -> this.compareTo(other.toLong())
            is Float -> this.compareTo(other.toFloat())
            else-> this.compareTo(other.toDouble())
        }
     }else if(this is Short){
        when(other){
            is Byte -> this.compareTo(other.toByte())
            is Short -> this.compareTo(other.toShort())
            is Int -> this.compareTo(other.toInt())
            is Long -> this.compareTo(other.toLong())
            is Float -> this.compareTo(other.toFloat())
            else-> this.compareTo(other.toDouble())
        }
    }else if(this is Int){
        when(other){
            is Byte -> this.compareTo(other.toByte())
            is Short -> this.compareTo(other.toShort())
            is Int -> this.compareTo(other.toInt())
            is Long -> this.compareTo(other.toLong())
            is Float -> this.compareTo(other.toFloat())
            else-> this.compareTo(other.toDouble())
        }
    }else if(this is Long){
        when(other){
            is Byte -> this.compareTo(other.toByte())
            is Short -> this.compareTo(other.toShort())
            is Int -> this.compareTo(other.toInt())
            is Long -> this.compareTo(other.toLong())
            is Float -> this.compareTo(other.toFloat())
            else-> this.compareTo(other.toDouble())
        }
    }else if(this is Float){
        when(other){
            is Byte -> this.compareTo(other.toByte())
            is Short -> this.compareTo(other.toShort())
            is Int -> this.compareTo(other.toInt())
            is Long -> this.compareTo(other.toLong())
            is Float -> this.compareTo(other.toFloat())
            else-> this.compareTo(other.toDouble())
        }
    }else {
        // This branch covers a left operand of Double or any non-primitive kind such as
        // BigDecimal. Both sides are compared only after conversion to Double, so digits beyond
        // Double precision do not take part.
        this.toDouble().compareTo(other.toDouble())
    }
}
/**
 * The result type follows Kotlin's primitive promotion, not the left operand. Byte + Byte and
 * Short + Byte give Int, Int + Long gives Long, Long + Float gives Float, and anything plus a
 * Double gives Double. Integral sums wrap like the primitives, so Int.MAX_VALUE + 1 gives
 * Int.MIN_VALUE.
 */
operator fun Number.plus(other: Number):Number {
    return  if (this is Byte) {
        when(other){
            is Byte -> this + other.toByte()
            is Short -> this + other.toShort()
            is Int -> this + other.toInt()
            is Long -> this + other.toLong()
            is Float -> this + other.toFloat()
            else-> this + other.toDouble()
        }
    }else if(this is Short){
        when(other){
            is Byte -> this + other.toByte()
            is Short -> this + other.toShort()
            is Int -> this + other.toInt()
            is Long -> this + other.toLong()
            is Float -> this + other.toFloat()
            else-> this + other.toDouble()
        }
    }else if(this is Int){
        when(other){
            is Byte -> this + other.toByte()
            is Short -> this + other.toShort()
            is Int -> this + other.toInt()
            is Long -> this + other.toLong()
            is Float -> this + other.toFloat()
            else-> this + other.toDouble()
        }
    }else if(this is Long){
        when(other){
            is Byte -> this + other.toByte()
            is Short -> this + other.toShort()
            is Int -> this + other.toInt()
            is Long -> this + other.toLong()
            is Float -> this + other.toFloat()
            else-> this + other.toDouble()
        }
    }else if(this is Float){
        when(other){
            is Byte -> this + other.toByte()
            is Short -> this + other.toShort()
            is Int -> this + other.toInt()
            is Long -> this + other.toLong()
            is Float -> this + other.toFloat()
            else-> this + other.toDouble()
        }
    }else {
        this.toDouble() + other.toDouble()
    }
}
/**
 * Concatenates through the number's toString, so 1 + "a" gives "1a", but 1.0 + "a" gives "1.0a".
 */
operator fun Number.plus(other: String):String {
    return  this.toString() + other
}
/**
 * Uses the same dispatch and promotion as plus. For example, Byte 5 minus Byte 7 gives Int -2
 * rather than a value wrapped inside Byte.
 */
operator fun Number.minus(other: Number):Number {
    return  if (this is Byte) {
        when(other){
            is Byte -> this - other.toByte()
            is Short -> this - other.toShort()
            is Int -> this - other.toInt()
            is Long -> this - other.toLong()
            is Float -> this - other.toFloat()
            else-> this - other.toDouble()
        }
    }else if(this is Short){
        when(other){
            is Byte -> this - other.toByte()
            is Short -> this - other.toShort()
            is Int -> this - other.toInt()
            is Long -> this - other.toLong()
            is Float -> this - other.toFloat()
            else-> this - other.toDouble()
        }
    }else if(this is Int){
        when(other){
            is Byte -> this - other.toByte()
            is Short -> this - other.toShort()
            is Int -> this - other.toInt()
            is Long -> this - other.toLong()
            is Float -> this - other.toFloat()
            else-> this - other.toDouble()
        }
    }else if(this is Long){
        when(other){
            is Byte -> this - other.toByte()
            is Short -> this - other.toShort()
            is Int -> this - other.toInt()
            is Long -> this - other.toLong()
            is Float -> this - other.toFloat()
            else-> this - other.toDouble()
        }
    }else if(this is Float){
        when(other){
            is Byte -> this - other.toByte()
            is Short -> this - other.toShort()
            is Int -> this - other.toInt()
            is Long -> this - other.toLong()
            is Float -> this - other.toFloat()
            else-> this - other.toDouble()
        }
    }else {
        this.toDouble() - other.toDouble()
    }
}
/**
 * Uses the same dispatch as plus, so the operand kinds decide overflow. Int 100000 * Int 100000
 * wraps to 1410065408, while Int 100000 * Long 100000L widens first and gives 10000000000.
 */
operator fun Number.times(other: Number):Number {
    return  if (this is Byte) {
        when(other){
            is Byte -> this * other.toByte()
            is Short -> this * other.toShort()
            is Int -> this * other.toInt()
            is Long -> this * other.toLong()
            is Float -> this * other.toFloat()
            else-> this * other.toDouble()
        }
    }else if(this is Short){
        when(other){
            is Byte -> this * other.toByte()
            is Short -> this * other.toShort()
            is Int -> this * other.toInt()
            is Long -> this * other.toLong()
            is Float -> this * other.toFloat()
            else-> this * other.toDouble()
        }
    }else if(this is Int){
        when(other){
            is Byte -> this * other.toByte()
            is Short -> this * other.toShort()
            is Int -> this * other.toInt()
            is Long -> this * other.toLong()
            is Float -> this * other.toFloat()
            else-> this * other.toDouble()
        }
    }else if(this is Long){
        when(other){
            is Byte -> this * other.toByte()
            is Short -> this * other.toShort()
            is Int -> this * other.toInt()
            is Long -> this * other.toLong()
            is Float -> this * other.toFloat()
            else-> this * other.toDouble()
        }
    }else if(this is Float){
        when(other){
            is Byte -> this * other.toByte()
            is Short -> this * other.toShort()
            is Int -> this * other.toInt()
            is Long -> this * other.toLong()
            is Float -> this * other.toFloat()
            else-> this * other.toDouble()
        }
    }else {
        this.toDouble() * other.toDouble()
    }
}
/**
 * Integral pairs use truncating division, except Int / Int. Byte 7 / Byte 2 gives Int 3 and Long
 * 7L / Int 2 gives Long 3, but Int 7 / Int 2 gives Double 3.5. A zero integral divisor throws
 * ArithmeticException, while a zero Float or Double divisor yields Infinity or NaN.
 */
operator fun Number.div(other: Number):Number {
    return  if (this is Byte) {
        when(other){
            is Byte -> this / other.toByte()
            is Short -> this / other.toShort()
            is Int -> this / other.toInt()
            is Long -> this / other.toLong()
            is Float -> this / other.toFloat()
            else-> this / other.toDouble()
        }
    }else if(this is Short){
        when(other){
            is Byte -> this / other.toByte()
            is Short -> this / other.toShort()
            is Int -> this / other.toInt()
            is Long -> this / other.toLong()
            is Float -> this / other.toFloat()
            else-> this / other.toDouble()
        }
    }else if(this is Int){
        when(other){
            is Byte -> this / other.toByte()
            is Short -> this / other.toShort()
            is Int -> {
                // 能整除时返回整数，否则按浮点数计算
                if (this % other == 0) {
                    // For example, 6 / 3 passes the remainder test and returns Int 2. A zero
                    // divisor already throws at the % test, before either branch runs.
                    this / other
                } else {
                    // For 7 / 2 the remainder is 1, so both sides become Double and the result is
                    // 3.5.
                    this.toDouble() / other.toDouble()
                }
            }
            is Long -> this / other.toLong()
            is Float -> this / other.toFloat()
            else->this.toDouble() / other.toDouble()
        }
    }else if(this is Long){
        when(other){
            is Byte -> this / other.toByte()
            is Short -> this / other.toShort()
            is Int -> this / other.toInt()
            is Long -> this / other.toLong()
            is Float -> this / other.toFloat()
            else-> this / other.toDouble()
        }
    }else if(this is Float){
        when(other){
            is Byte -> this / other.toByte()
            is Short -> this / other.toShort()
            is Int -> this / other.toInt()
            is Long -> this / other.toLong()
            is Float -> this / other.toFloat()
            else-> this / other.toDouble()
        }
    }else {
        this.toDouble() / other.toDouble()
    }
}
/**
 * Integral pairs keep the sign of the dividend, as Kotlin's % does, so -7 % 3 gives -1. A Float or
 * Double on either side gives a floating remainder, such as 7.5 % 2 = 1.5. A zero integral divisor
 * throws ArithmeticException.
 */
operator fun Number.rem(other: Number):Number {
    return  if (this is Byte) {
        when(other){
            is Byte -> this % other.toByte()
            is Short -> this % other.toShort()
            is Int -> this % other.toInt()
            is Long -> this % other.toLong()
            is Float -> this % other.toFloat()
            else-> this % other.toDouble()
        }
    }else if(this is Short){
        when(other){
            is Byte -> this % other.toByte()
            is Short -> this % other.toShort()
            is Int -> this % other.toInt()
            is Long -> this % other.toLong()
            is Float -> this % other.toFloat()
            else-> this % other.toDouble()
        }
    }else if(this is Int){
        when(other){
            is Byte -> this % other.toByte()
            is Short -> this % other.toShort()
            is Int -> this % other.toInt()
            is Long -> this % other.toLong()
            is Float -> this % other.toFloat()
            else-> this % other.toDouble()
        }
    }else if(this is Long){
        when(other){
            is Byte -> this % other.toByte()
            is Short -> this % other.toShort()
            is Int -> this % other.toInt()
            is Long -> this % other.toLong()
            is Float -> this % other.toFloat()
            else-> this % other.toDouble()
        }
    }else if(this is Float){
        when(other){
            is Byte -> this % other.toByte()
            is Short -> this % other.toShort()
            is Int -> this % other.toInt()
            is Long -> this % other.toLong()
            is Float -> this % other.toFloat()
            else-> this % other.toDouble()
        }
    }else {
        this.toDouble() % other.toDouble()
    }
}
/**
 * Unlike plus, inc keeps the operand's own kind, because Byte and Short results are narrowed back,
 * so Byte 127 becomes Byte -128. Any kind other than the five primitives comes back as a Double,
 * e.g. BigDecimal 1 becomes 2.0.
 */
operator fun Number.inc():Number {
    return  if (this is Byte) {
        (this + 1).toByte()
    } else if (this is Short) {
        (this + 1).toShort()
    } else if (this is Int) {
        this + 1
    } else if(this is Long) {
        this + 1L
    }else if(this is Float) {
        this + 1.0F
    }else{
        this.toDouble() + 1.0
    }
}
/**
 * Mirrors inc with the same narrowing, so Short -32768 becomes 32767 and Long.MIN_VALUE wraps to
 * Long.MAX_VALUE.
 */
operator fun Number.dec():Number {
    return  if (this is Byte) {
        (this - 1).toByte()
    } else if (this is Short) {
        (this - 1).toShort()
    } else if (this is Int) {
        this - 1
    } else if(this is Long) {
        this - 1L
    }else if(this is Float) {
        this - 1.0F
    }else{
        this.toDouble() - 1.0
    }
}
operator fun Number.unaryPlus():Number {
    return  if (this is Byte) {
        (this + 0).toInt()
    } else if (this is Short) {
        (this + 0).toInt()
    } else if (this is Int) {
        this + 0
    } else if(this is Long) {
        this + 0L
    }else if(this is Float) {
        this + 0.0F
    }else{
        this.toDouble()
    }
}
/**
 * Kotlin's unary minus on Byte and Short already returns Int, so negating Byte -128 gives Int 128
 * with no wrap. Int and Long negation wraps at their minimum, so -Int.MIN_VALUE is Int.MIN_VALUE.
 */
operator fun Number.unaryMinus():Number {
    return  if (this is Byte) {
        -this
    } else if (this is Short) {
        -this
    } else if (this is Int) {
        -this
    } else if(this is Long) {
        -this
    }else if(this is Float) {
        -this
    }else{
        -this.toDouble()
    }
}
/**
 * 返回数字对象的原始值。
 */
fun Number.valueOf():Number {
    // Returns the same instance unchanged, with no conversion to another Number kind.
    return this
}
