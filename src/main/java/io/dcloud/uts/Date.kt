/*
 * Holds one instant as a java.util.Date and offers JavaScript-style date accessors over it. Each
 * getter copies the stored milliseconds into a fresh Calendar in the default time zone and reads
 * one field. Each setter sets that one field the same way and stores the Calendar's result, so the
 * other local fields stay as they were. Calendar is lenient by default, so out-of-range values
 * roll into neighbouring units instead of failing. The string constructor tries the ISO forms of
 * the companion object in turn.
 */
package io.dcloud.uts

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeParseException
import java.util.Calendar

class Date {
    /**
     * Sole state; setters never change it in place but replace it with a new java.util.Date.
     */
    private var javaDate: java.util.Date

    constructor() {
        javaDate = java.util.Date()
    }

    /**
     * Fractions are dropped by toLong, so 1.9 becomes 1 millisecond.
     */
    constructor(value: Number) {
        javaDate = java.util.Date(value.toLong())
    }

    /**
     * Reads the ISO 8601 forms, as JavaScript does: a date alone is UTC, a date and time without a
     * zone is local time. A text in none of these forms gives the current time.
     */
    constructor(value: String) {
        javaDate = java.util.Date(parseIso(value) ?: System.currentTimeMillis())
    }

    constructor(
        year: Number,
        monthIndex: Number,
        day: Number = 1,
        hours: Number = 0,
        minutes: Number = 0,
        seconds: Number = 0,
        milliseconds: Number = 0
    ) {
        // Fields are read in the default time zone, and every field down to milliseconds is set,
        // so no part of the current time remains; monthIndex 12 of 2023 rolls over to January
        // 2024.
        val calendar = Calendar.getInstance()
        // 设置年、月、日、时、分、秒
        calendar.set(Calendar.YEAR, year.toInt())
        calendar.set(Calendar.MONTH, monthIndex.toInt()) // 月份从0开始
        calendar.set(Calendar.DAY_OF_MONTH, day.toInt())
        calendar.set(Calendar.HOUR_OF_DAY, hours.toInt())
        calendar.set(Calendar.MINUTE, minutes.toInt())
        calendar.set(Calendar.SECOND, seconds.toInt())
        calendar.set(Calendar.MILLISECOND, milliseconds.toInt())

        // 转换为 java.util.Date
        javaDate = calendar.time
    }

    // 获取/设置日期，月份中的某一天
    fun getDate(): Number {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = this.javaDate.time
        return calendar.get(Calendar.DAY_OF_MONTH)
    }

    fun setDate(value: Number) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = this.javaDate.time
        // Values outside the month roll over: setDate(0) on any day in March gives the last day of
        // February, and 32 in January gives February 1.
        calendar.set(Calendar.DAY_OF_MONTH, value.toInt())
        this.javaDate = calendar.time
    }

    // 获取周中的某一天
    val day: Number
        get() {
            // Calendar numbers weekdays 1 (Sunday) to 7 (Saturday); this answers 0 to 6.
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = this.javaDate.time
            return calendar.get(Calendar.DAY_OF_WEEK) - 1
        }

    // 获取 4 位数的年份
    var fullYear: Number
        get() {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = this.javaDate.time
            return calendar.get(Calendar.YEAR)
        }
        set(value) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = this.javaDate.time
            // On February 29, setting a non-leap year such as 2023 rolls the date to March 1.
            calendar.set(Calendar.YEAR, value.toInt())
            this.javaDate = calendar.time
        }

    // 获取/设置小时
    var hours: Number
        get() {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = this.javaDate.time
            return calendar.get(Calendar.HOUR_OF_DAY)
        }
        set(value) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = this.javaDate.time
            // HOUR_OF_DAY is 0 to 23; setting 24 moves to 00 of the next day.
            calendar.set(Calendar.HOUR_OF_DAY, value.toInt())
            this.javaDate = calendar.time
        }

    // 获取/设置毫秒
    var milliseconds: Number
        get() {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = this.javaDate.time
            return calendar.get(Calendar.MILLISECOND)
        }
        set(value) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = this.javaDate.time
            calendar.set(Calendar.MILLISECOND, value.toInt())
            this.javaDate = calendar.time
        }

    // 获取/设置分钟
    var minutes: Number
        get() {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = this.javaDate.time
            return calendar.get(Calendar.MINUTE)
        }
        set(value) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = this.javaDate.time
            calendar.set(Calendar.MINUTE, value.toInt())
            this.javaDate = calendar.time
        }

    // 获取/设置月份 (取值为 0 ~ 11)
    var month: Number
        get() {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = this.javaDate.time
            return calendar.get(Calendar.MONTH)
        }
        set(value) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = this.javaDate.time
            // The day of month is kept, so January 31 set to month 1 becomes February 31, which
            // rolls to March 3 in a non-leap year.
            calendar.set(Calendar.MONTH, value.toInt())
            this.javaDate = calendar.time
        }

    // 获取/设置秒
    val seconds: Number
        get() {
            // Read-only; seconds are written through setSecond.
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = this.javaDate.time
            return calendar.get(Calendar.SECOND)
        }

    fun setSecond(seconds: Number) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = this.javaDate.time
        calendar.set(Calendar.SECOND, seconds.toInt())
        this.javaDate = calendar.time
    }

    // 获取/设置时间（自 1970 年 1 月 1 日 00:00:00 至今的毫秒数）
    var time: Number
        get() {
            // Milliseconds since 1970 UTC, independent of the time zone, unlike the field
            // accessors.
            return this.javaDate.getTime()
        }
        set(value) {
            this.javaDate = java.util.Date(value.toLong())
        }

    companion object {
        fun now(): Number {
            return Date().javaDate.time
        }

        /**
         * Order matters: each parser throws DateTimeParseException unless it consumes the whole
         * text, so 2024-01-02 matches only the first, 2024-01-02T03:04:05Z only the second, and
         * 2024-01-02T03:04:05 falls to the third, read in the default zone.
         */
        private val ISO_FORMS = listOf<(String) -> Instant>(
            { LocalDate.parse(it).atStartOfDay(ZoneOffset.UTC).toInstant() },
            { OffsetDateTime.parse(it).toInstant() },
            { LocalDateTime.parse(it).atZone(ZoneId.systemDefault()).toInstant() }
        )

        /**
         * Returns the milliseconds of the first form that parses, or null when none does; other
         * exceptions are not caught.
         */
        private fun parseIso(text: String): Long? {
            for (form in ISO_FORMS) {
                try {
                    return form(text).toEpochMilli()
                } catch (e: DateTimeParseException) {
                    // not this form
                }
            }
            return null
        }
    }
}
