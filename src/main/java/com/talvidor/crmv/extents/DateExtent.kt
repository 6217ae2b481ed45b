/*
 * Extension functions on java.util.Date that read calendar fields, format the date as text with
 * SimpleDateFormat patterns, find day and month boundaries, and shift the date by days or minutes.
 * The field getters all go through the private calendar() helper, which builds a fresh Calendar in
 * the default time zone on each call, and every pattern formatter funnels into toString(pattern,
 * timeZone). The boundary functions set Calendar fields, so they follow local clock time. The day
 * and minute shifts add raw milliseconds instead.
 */
package com.talvidor.crmv.extents

import com.talvidor.crmv.helper.LanguagesHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * 对date对象进行扩展
 */

/**
 * 得到年
 */
fun Date.dateYear() = calendar().get(Calendar.YEAR)
/**
 * 得到月,1-12月
 */
fun Date.dateMonth() = calendar().get(Calendar.MONTH) + 1
/**
 * 日
 */
fun Date.dateDay() = calendar().get(Calendar.DAY_OF_MONTH)

/**
 * 小时
 */
fun Date.dateHour() = calendar().get(Calendar.HOUR_OF_DAY)

/**
 * 分钟
 */
fun Date.dateMinute() = calendar().get(Calendar.MINUTE)

/**
 * 秒
 */
fun Date.dateSecond() = calendar().get(Calendar.SECOND)

/**
 * 星期,1-7星期日到星期六
 */
fun Date.dateWeek() = calendar().get(Calendar.DAY_OF_WEEK)

//以下自定义的方法
/**
 * 月
 */
fun Date.dateMonthStr(): String {
    // Pads a single digit with a leading zero, e.g. month 3 gives "03" and month 11 gives "11".
    val month = dateMonth()
    return if (month < 10) "0${month.toString()}" else month.toString()
}

/**
 * 日
 */
fun Date.dateDayStr(): String {
    val day = dateDay()
    return if (day < 10) "0${day.toString()}" else day.toString()
}


/**
 * Maps the DAY_OF_WEEK constant to a localized name from LanguagesHelper; the else branch falls
 * back to the number.
 */
fun Date.dateWeekText(): String {
    return when (dateWeek()) {
        Calendar.SUNDAY -> LanguagesHelper.otherSunday
        Calendar.MONDAY -> LanguagesHelper.otherMonday
        Calendar.TUESDAY -> LanguagesHelper.otherTuesday
        Calendar.WEDNESDAY -> LanguagesHelper.otherWednesday
        Calendar.THURSDAY -> LanguagesHelper.otherThursday
        Calendar.FRIDAY -> LanguagesHelper.otherFriday
        Calendar.SATURDAY -> LanguagesHelper.otherSaturday
        else -> dateWeek().toString()
    }
}

/**
 * 返回以yyyy-MM格式表示的时间字符串
 * @Date.toStringOfYMPattern>>2017-08
 */
fun Date.toStringOfYMPattern() = toString("yyyy-MM")

/**
 * 返回以yyyy-MM-dd格式表示的时间字符串
 * @Date.toStringOfYMDPattern>>2017-08-08
 */
fun Date.toStringOfYMDPattern() = toString("yyyy-MM-dd")

/**
 * 返回以yyyy-MM-dd HH:mm:ss(默认使用的时间格式)格式表示的时间字符串
 * @Date.toStringOfDefaultPattern>>2017-08-08 16:50:14
 */
fun Date.toStringOfDefaultPattern() = toString("yyyy-MM-dd HH:mm:ss")


/**
 * 返回以yyyy-MM-dd'T'HH:mm:ss'Z'格式表示的时间字符串
 * @Date.toStringOfServicePattern>>2018-07-17T18:02:04Z
 */
fun Date.toStringOfServicePattern() = toString("yyyy-MM-dd'T'HH:mm:ss'Z'",timeZone = TimeZone.getTimeZone("UTC"))

/**
 * 返回以yyyy-MM-dd HH:mm格式表示的时间字符串
 * @Date.toStringOfYMDHMPattern>>2017-08-08 16:50
 */
fun Date.toStringOfYMDHMPattern() = toString("yyyy-MM-dd HH:mm")
/**
 * 返回MM-dd HH:mm 格式的时间
 * @Date.toStringOfMDHMPattern>>08-08 16:50
 */
fun Date.toStringOfMDHMPattern() = toString("MM-dd HH:mm")

/**
 * 返回以HH:mm格式表示的时间字符串
 * @Date.toStringOfHmPattern>>16:50
 */
fun Date.toStringOfHmPattern() = toString("HH:mm")

/**
 * 返回以yyyy-MM-dd格式, 00:00:00结尾的时间字符串
 * @Date.toStringOfDefaultAndDayStartPattern>>2017-08-08 00:00:00
 */
fun Date.toStringOfDefaultAndDayStartPattern() = toString("yyyy-MM-dd") + " 00:00:00"

/**
 * 返回以yyyy-MM-dd格式, 23:59:59结尾的时间字符串
 * @Date.toStringOfDefaultAndDayEndPattern>>2017-08-08 23:59:59
 */
fun Date.toStringOfDefaultAndDayEndPattern() = toString("yyyy-MM-dd") + " 23:59:59"

/**
 * Date转换成String形式的moment
 * @Date.toString(yyyy-MM-dd HH:mm:ss)>>2017-08-08 16:50:14
 * @param pattern 需要输出的字符串格式
 */
fun Date.toString(pattern: String, timeZone: TimeZone? = null): String {
    // Creates a new formatter on each call, using the default locale and the default time zone
    // unless timeZone is given.
    val sdf = SimpleDateFormat(pattern)
    // Only toStringOfServicePattern passes a zone (UTC), so the quoted 'Z' in its pattern follows
    // a UTC time.
    timeZone?.run{
        sdf.timeZone = timeZone
    }
    return sdf.format(this)
}




/**
 * 得到这一天零点的moment
 */
fun Date.dayStartDate(): Date {
    // Clears hour, minute, second and millisecond in the default time zone.
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.time
}

/**
 * 得到这一天最后一秒的moment
 */
fun Date.dayEndDate(): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    // Sets the clock to 23:59:59 and leaves the millisecond field as it was in the input.
    calendar.set(Calendar.HOUR_OF_DAY, 23)
    calendar.set(Calendar.MINUTE, 59)
    calendar.set(Calendar.SECOND, 59)
    return calendar.time
}


/**
 * 得到这一月零点的moment
 */
fun Date.monthStartDate(): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar.set(Calendar.DAY_OF_MONTH, 1)
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    return calendar.time
}

/**
 * 得到这一月最后一秒的moment
 */
fun Date.monthEndDate(): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    // Moves to the last day of the month, e.g. any date in February 2024 becomes the 29th.
    calendar.set(Calendar.DAY_OF_MONTH, thisMonthDays())
    calendar.set(Calendar.HOUR_OF_DAY, 23)
    calendar.set(Calendar.MINUTE, 59)
    calendar.set(Calendar.SECOND, 59)
    return calendar.time
}

/**
 * 这月有多少天
 */
fun Date.thisMonthDays(): Int {
    val month = dateMonth()
    var dayValue: Int
    // The seven 31-day months, listed out of order.
    if (month == 1 || month == 3 || month == 5 || month == 10 || month == 12 || month == 7 || month == 8) {
        dayValue = 31
    } else if (month == 2) {
        run {
            val year = dateYear()
            // Gregorian leap rule: 2000 is a leap year (divisible by 400), 1900 is not (divisible
            // by 100 but not 400), and 2024 is (divisible by 4).
            dayValue = if ((year % 400 == 0) or ((year % 4 == 0) and (year % 100 != 0))) {
                29
            } else {
                28
            }
        }
    } else {
        dayValue = 30
    }
    return dayValue
}

/**
 * 昨天的这一时刻
 */
fun Date.yesterdayAtThisMoment(): Date {
    // Shifts by a fixed 86,400,000 ms, not by a calendar day.
    return Date(this.time - 24 * 60 * 60 * 1000)
}

/**
 * 明天的这一时刻
 */
fun Date.tomorrowAtThisMoment(): Date {
    return Date(this.time + 24 * 60 * 60 * 1000)
}

/**
 * 上个月这个时间
 */
fun Date.lastMonthToday(): Date {
    // January wraps to December.
    val prevMonth: Int = if (this.dateMonth() == 1) {
        12
    } else {
        this.dateMonth() - 1
    }

    val prevMonthDays: Int
    when (prevMonth) {
        1, 3, 5, 7, 8, 10, 12 -> prevMonthDays = 31

        2 -> {
            // February is only the previous month when this date is in March, so this date's year
            // is the right one to test.
            val year = dateYear()
            prevMonthDays = if ((year % 400 != 0) && ((year % 4 != 0) || (year % 100 == 0))) {
                28
            } else {
                29
            }
        }
        else -> prevMonthDays = 30
    }
    // Subtracts the previous month's length in whole days, or the day of month when that is larger,
    // e.g. 15 March of a non-leap year minus 28 days gives 15 February.
    val duration = maxOf(prevMonthDays, dateDay()).toLong() * 24 * 3600 * 1000
    return Date(this.time - duration)
}

/**
 * 向前推N天
 */
fun Date.nDaysAgo(n: Int): Date {
    // toLong() keeps the product in Long; e.g. n = 3 gives 259,200,000 ms.
    val d = time - n.toLong() * 24 * 3600 * 1000
    return Date(d)
}

/**
 * 向后推N天
 */
fun Date.nDaysLater(n: Int): Date {
    val d = time + n.toLong() * 24 * 3600 * 1000
    return Date(d)
}

/**
 * 向前推N分钟
 */
fun Date.nMinutesAgo(n: Int): Date {
    // The product is computed in Int; e.g. n = 5 gives 300,000 ms.
    val d = time - n * 60 * 1000
    return Date(d)
}
/**
 * 向后推N分钟
 */
fun Date.nMinutesLater(n: Int): Date {
    val d = time + n * 60 * 1000
    return Date(d)
}





/**
 * Builds a new Calendar in the default time zone and locale for each call, so callers never share
 * state.
 */
private fun Date.calendar(): Calendar {
    val c = Calendar.getInstance()
    c.time = this
    return c
}
