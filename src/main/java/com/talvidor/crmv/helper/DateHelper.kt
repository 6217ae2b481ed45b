/*
 * Converts between strings and Date values, builds a date from year, month and day, and renders a
 * second count as Chinese duration text. Most functions just forward to extension functions in the
 * extents package, so their patterns and behaviour live there. Only getDateForYmd and
 * transformToDurationDescribe hold logic of their own, and the object keeps no state.
 */
package com.talvidor.crmv.helper

import com.talvidor.crmv.extents.dateWeekText
import com.talvidor.crmv.extents.dayEndDate
import com.talvidor.crmv.extents.dayStartDate
import com.talvidor.crmv.extents.toDateOfHMFormat
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toDateOfYmdHmsFormat
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.extents.toStringOfServicePattern
import com.talvidor.crmv.extents.toStringOfYMDPattern
import java.util.Calendar
import java.util.Date

object DateHelper {
    /**
     * 字符串按服务端格式转日期
     */
    fun stringToDateOfServiceFormat(string: String): Date? {
        return string.toDateOfServiceFormat()
    }

    fun stringToDateOfYmdHmsFormat(string: String): Date? {
        return string.toDateOfYmdHmsFormat()
    }

    fun stringToDateOfHMFormat(string: String): Date? {
        return string.toDateOfHMFormat()
    }

    /**
     * 根据默认格式格式化日期
     */
    fun dateToStringOfDefaultPattern(date: Date): String {
        return date.toStringOfDefaultPattern()
    }

    /**
     * 根据服务端格式格式化日期
     */
    fun dateToStringOfServicePattern(date: Date): String {
        return date.toStringOfServicePattern()
    }

    /**
     * 根据年月日格式格式化日期
     */
    fun dateToStringOfYMDPattern(date: Date): String {
        return date.toStringOfYMDPattern()
    }

    /**
     * 获取当天零时整的日期
     *
     * @return time
     */
    fun dayStartDate(date: Date): Date {
        return date.dayStartDate()
    }

    /**
     * 获取当天结束的日期
     *
     * @return time
     */
    fun dayEndDate(date: Date): Date {
        return date.dayEndDate()
    }

    /**
     * 获取星期
     *
     * @return time
     */
    fun dateWeekText(date: Date): String {
        return date.dateWeekText()
    }

    /**
     * 根据年月日获取日期，参数超出范围时返回null
     *
     * @return time
     */
    fun getDateForYmd(year: Int, month: Int, day: Int): Date? {
        // These are bounds checks only. The day is tested against 1..31, not against the month's
        // length, and Calendar's default lenient mode rolls an excess day into the next month:
        // month 2 with day 31 ends up early in March.
        if (year !in 1000..4000 || month !in 1..12 ||
                day !in 1..31) {
            return null
        }
        val cal = Calendar.getInstance()
        // Indexed set(year, month, day). The month is shifted to Calendar's zero-based months, and
        // the hour, minute and second stay those of the current moment.
        cal[year, month - 1] = day
        return cal.time
    }

    /**
     * 转换成时间描述
     *
     * @return String
     */
    fun transformToDurationDescribe(seconds: Int): String {
        // Zero returns an empty string. Negative input also yields an empty string, since every
        // threshold below and the final value > 0 check fail.
        if (seconds == 0) {
            return ""
        }
        var descString = ""
        var value = seconds
        // Units are peeled from largest to smallest, with a year of 365 days and a month of 30
        // days; each step appends its count and keeps the remainder. Example: 90061 gives 1天
        // (86400), the remainder 3661 gives 1时, 61 gives 1分, then 1秒, so the result is 1天1时1分1秒.
        // Units with a zero count are skipped, not written as 0.
        if (value >= 365 * 24 * 60 * 60) {
            // 有年
            descString = (value / (365 * 24 * 60 * 60)).toString() + "年"
            value %= 365 * 24 * 60 * 60
        }
        if (value >= 30 * 24 * 60 * 60) {
            descString += (value / (30 * 24 * 60 * 60)).toString() + "个月"
            value %= 30 * 24 * 60 * 60
        }
        if (value >= 24 * 60 * 60) {
            descString += (value / (24 * 60 * 60)).toString() + "天"
            value %= 24 * 60 * 60
        }
        if (value >= 60 * 60) {
            descString += (value / (60 * 60)).toString() + "时"
            value %= 60 * 60
        }
        if (value >= 60) {
            descString += (value / 60).toString() + "分"
            value %= 60
        }
        if (value > 0) {
            descString += value.toString() + "秒"
        }
        return descString
    }
}
