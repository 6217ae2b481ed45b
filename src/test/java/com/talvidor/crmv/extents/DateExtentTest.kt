/*
 * Checks DateHelper and the Date and String extensions. It covers the server's UTC form, the local
 * patterns, month and day arithmetic, and the duration text built from a count of seconds.
 */
package com.talvidor.crmv.extents

import com.talvidor.crmv.helper.DateHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DateExtentTest {
    @Test
    fun serverTimesAreReadAndWrittenAsUtc() {
        val zone = TimeZone.getDefault()
        // Asia/Shanghai is UTC+8, so local and server times differ. The default zone is
        // process-wide, so it is put back in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            val date = DateHelper.stringToDateOfServiceFormat("2024-02-29T16:30:00Z")!!
            // 16:30 UTC plus 8 hours crosses midnight from the leap day 29 February into 1 March.
            assertEquals("2024-03-01 00:30:00", DateHelper.dateToStringOfDefaultPattern(date))
            assertEquals("2024-02-29T16:30:00Z", DateHelper.dateToStringOfServicePattern(date))
            // Without the T and the Z the server parser gives null instead of throwing.
            assertNull(DateHelper.stringToDateOfServiceFormat("2024-02-29 16:30:00"))
            assertNull("x".toDateOfYmdHmsFormat())
            assertEquals("09:30", DateHelper.stringToDateOfHMFormat("09:30")!!.toStringOfHmPattern())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun calendarArithmetic() {
        val feb = "2024-02-10 12:00:00".toDateOfYmdHmsFormat()!!
        assertEquals(29, feb.thisMonthDays())
        // The month end is the last day at 23:59:59, so in leap-year 2024 it falls on the 29th.
        assertEquals("2024-02-29 23:59:59", feb.monthEndDate().toStringOfDefaultPattern())
        // 1900 divides by 100 but not by 400, so it is no leap year and February has 28 days.
        assertEquals(28, "1900-02-01".toDateOfYmdFormat()!!.thisMonthDays())
        assertEquals("2023-03-15", "2023-04-15".toDateOfYmdFormat()!!.lastMonthToday().toStringOfYMDPattern())
        assertEquals("2024-02-10 00:00:00", DateHelper.dayStartDate(feb).toStringOfDefaultPattern())
        // Here the month is 1-based. 31 February 2021 rolls over past the 28 days of that February
        // to 3 March.
        assertEquals("2021-03-03", DateHelper.dateToStringOfYMDPattern(DateHelper.getDateForYmd(2021, 2, 31)!!))
        // A month of 13 gives null rather than rolling into the next year.
        assertNull(DateHelper.getDateForYmd(2021, 13, 1))
        // 90061 = 86400 + 3600 + 60 + 1, which is one day, one hour, one minute and one second.
        assertEquals("1天1时1分1秒", DateHelper.transformToDurationDescribe(90061))
        // 3601 = 3600 + 1, and the zero day and minute parts are left out of the text.
        assertEquals("1时1秒", DateHelper.transformToDurationDescribe(3601))
    }

    @Test
    fun sameDayLastMonthFromAMonthsLastDayIsThePreviousMonthsLastDay() {
        // March 31 has no match in February 2023, so it lands on February's last day, the 28th.
        assertEquals("2023-02-28", "2023-03-31 12:00:00".toDateOfYmdHmsFormat()!!.lastMonthToday().toStringOfYMDPattern())
    }
}
