/*
 * Shows a month calendar of the user's scheduled shifts and, below it, the shifts of the selected
 * day. On create it binds views, sets the title and back action, wires the calendar listeners and
 * requests the current month. Each month load posts year and month, stores the returned array in
 * calendarModel, marks days that have shifts, then rebuilds the list for the day the calendar
 * still has selected. Picking a day only rereads the model already loaded, while changing month
 * starts a new request.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.SchedulingAttendanceCalendarListAdapter
import com.talvidor.crmv.extents.dateDay
import com.talvidor.crmv.extents.dateMonth
import com.talvidor.crmv.extents.dateYear
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.DateHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.SchedulingAttendanceCalendarModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject
import java.util.Date

class SchedulingAttendanceCalendarActivity : Activity() {
    private var titleView: CustomTitleView? = null
    private var calendarTitle: TextView? = null
    private var calendarView: CalendarView? = null
    private var listView: ListView? = null
    /**
     * Shared by the load callback, the markers and the list: setMonthData replaces the month's
     * days and updateSelectedDayModel picks the one the list shows.
     */
    private var calendarModel = SchedulingAttendanceCalendarModel()

    private val titleViewBackHandle: () -> Unit = r@{
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scheduling_attendance_calendar)

        this.initInjectViews()
        this.initEnterData()
        this.initTitleView()
        this.initCalendarView()
        this.initListView()

        val now = Date()
        // Loads the month holding today so markers are present before the user pages through
        // months.
        this.loadSchedulingData(now.dateYear(), now.dateMonth())
    }

    private fun initEnterData() {
    }

    private fun initInjectViews() {
        this.titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        this.calendarTitle = findViewById<View>(R.id.calendar_title_text_view) as? TextView
        this.calendarView = findViewById<View>(R.id.calendar_view) as? CalendarView
        this.listView = findViewById<View>(R.id.list_view) as? ListView
    }

    private fun initTitleView() {
        this.titleView?.setTitle(LanguagesHelper.uiSchedulingAttendanceMyScheduling)
        this.titleView?.bindBack(this.titleViewBackHandle)
    }

    private fun initCalendarView() {
        this.calendarView?.setOnDateSelectedListener(object : CalendarView.OnDateSelectedListener {
            override fun onDateSelected(calendar: Calendar, isClick: Boolean) {
                // If DateHelper cannot build a date from the three fields, the tap is ignored and
                // neither the list nor the title changes.
                val selectedDate = DateHelper.getDateForYmd(calendar.year, calendar.month, calendar.day) ?: return
                this@SchedulingAttendanceCalendarActivity.refreshListView(selectedDate)
                this@SchedulingAttendanceCalendarActivity.calendarTitle?.text = LanguagesHelper.uiAttendanceCurrentDate(
                    calendar.year.toString(),
                    calendar.month.toString(),
                    calendar.day.toString()
                )
            }
        })

        this.calendarView?.setOnMonthChangeListener(object : CalendarView.OnMonthChangeListener {
            override fun onMonthChange(year: Int, month: Int) {
                // Every month change sends a new request, even when returning to a month loaded
                // before, so data is never reused across months.
                this@SchedulingAttendanceCalendarActivity.loadSchedulingData(year, month)
                val curYear = this@SchedulingAttendanceCalendarActivity.calendarView?.curYear ?: 0
                val curMonth = this@SchedulingAttendanceCalendarActivity.calendarView?.curMonth ?: 0
                // curYear and curMonth fall back to 0 without a view, which makes this test true;
                // otherwise, when the shown month differs from those values, the view scrolls to
                // day 1 of the shown month.
                if (curYear != year || curMonth != month) {
                    this@SchedulingAttendanceCalendarActivity.calendarView?.scrollToCalendar(year, month, 1)
                }
            }
        })
    }

    private fun initListView() {
    }

    private fun refreshCalendarView() {
        // Old markers are cleared first so days from the previous month, or days that lost their
        // shifts, do not keep a dot.
        this.calendarView?.clearSchemeDate()

        // Mark every day that has at least one shift
        val schemes = mutableMapOf<String, Calendar>()
        for ((_, dayModel) in this.calendarModel.dayModelDic) {
            // Days with an empty shift list get no marker.
            if (dayModel.shiftsList.isEmpty()) {
                continue
            }

            val date = dayModel.date
            val cal = Calendar()
            cal.year = date.dateYear()
            cal.month = date.dateMonth()
            cal.day = date.dateDay()
            cal.scheme = "●"
            cal.schemeColor = Color.rgb(255, 165, 0)
            // setSchemeDate matches days by this string key; two day models with the same date
            // leave only the last one.
            schemes[cal.toString()] = cal
        }

        this.calendarView?.setSchemeDate(schemes)
        this.calendarView?.update()
    }

    private fun refreshListView(selectedDate: Date) {
        this.calendarModel.updateSelectedDayModel(selectedDate)
        // A day missing from the model shows an empty list rather than the previous day's shifts.
        val shiftList = this.calendarModel.selectedDayModel?.shiftsList ?: emptyList()
        // A new adapter is built on each call, replacing the old list contents.
        this.listView?.adapter = SchedulingAttendanceCalendarListAdapter(this, shiftList)
    }

    private fun loadSchedulingData(year: Int, month: Int) {
        val daysURL = UrlHelper.getSchedulingAttendanceSendAtdScheduleByMonth()
        val parameters = mutableMapOf<String, Any>(
            "year" to year,
            "month" to month,
        )
        // The dialog is dismissed first thing in the callback, so it closes on failure as well as
        // success.
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(daysURL, parameters) { success, result: JSONObject ->
            dialog.dismiss()

            // A failed request and a reply whose success flag is false show the same message and
            // leave the earlier month's model, markers and list untouched.
            if (!success || !result.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.errorRequestDataFailure)
                return@requestOfBgThreadPost
            }

            val broad = result.parseJSONArray("data").toJSONList()
            this.calendarModel.setMonthData(broad)
            this.refreshCalendarView()

            // Loading does not move the selection, so the list is refreshed for whatever day is
            // still selected once the new month's data is in.
            val y = this.calendarView?.selectedCalendar?.year
            val m = this.calendarView?.selectedCalendar?.month
            val d = this.calendarView?.selectedCalendar?.day
            if (y != null && m != null && d != null) {
                val selectedDate = DateHelper.getDateForYmd(y, m, d)
                if (selectedDate != null) {
                    this.refreshListView(selectedDate)
                }
            }
        }
    }

    companion object {
    }
}
