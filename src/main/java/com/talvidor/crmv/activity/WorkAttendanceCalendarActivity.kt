/*
 * Shows a month calendar of work attendance and lists the clock-in nodes of the selected day.
 * onCreate finds the views, takes an optional start date from the intent, wires the calendar
 * listeners and then loads that month with a background POST. Each response fills calendarModel,
 * which feeds both the coloured day markers and the list adapter; picking a day only re-reads
 * calendarModel. A row's supplement action opens WorkAttendanceOperationFormActivity for a result,
 * and a RESULT_OK reply reloads the month of the selected day so markers and list show the new
 * data.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.dateDay
import com.talvidor.crmv.extents.dateMonth
import com.talvidor.crmv.extents.dateYear
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toDateOfYmdHmsFormat
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.helper.DateHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.WorkAttendanceCalendarModel
import com.talvidor.crmv.viewModels.WorkAttendanceClockInNodeModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.WorkAttendanceClockInNodeItemView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject
import java.util.Date

class WorkAttendanceCalendarActivity : Activity() {

    /**
     * Views are found with safe casts, so each may be null; every use goes through a safe call,
     * and a missing view just skips its part.
     */
    private var titleView: CustomTitleView? = null
    private var calendarTitle: TextView? = null
    private var calendarView: CalendarView? = null
    private var listView: ListView? = null

    /**
     * Holds the loaded month and the selected day. The calendar refresh, the list refresh, the
     * supplement launch and the result handling all share it.
     */
    private val calendarModel = WorkAttendanceCalendarModel()
    private var selectDate: Date = Date()

    companion object {
        const val INTENT_EXTRA_SELECT_DATE = "SELECT_DATE"
        // onActivityResult matches this code to tell a returning supplement form apart from other
        // results.
        const val REQUEST_CODE_SUPPLEMENT_SUCCESS = 3001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_attendance_calendar)

        // These steps must run in this order: views are found first, and selectDate is read from
        // the intent before the calendar scroll and the first load use it.
        initInjectViews()
        initEnterData()
        initTitleView()
        initCalendarView()
        initListView()
        loadCalendarData(selectDate.dateYear(), selectDate.dateMonth())
    }

    private fun initInjectViews() {
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        calendarTitle = findViewById<View>(R.id.calendar_title_text_view) as? TextView
        calendarView = findViewById<View>(R.id.calendar_view) as? CalendarView
        listView = findViewById<View>(R.id.list_view) as? ListView
    }

    private fun initEnterData() {
        if (null == intent) return
        // A missing or unparseable extra falls back to the current date rather than leaving
        // selectDate unset.
        selectDate = (intent.getStringExtra(INTENT_EXTRA_SELECT_DATE) ?: "").toDateOfYmdHmsFormat() ?: Date()
    }

    private fun initTitleView() {
        titleView?.let {
            it.setTitle(LanguagesHelper.uiWorkAttendanceClockInCalendar)
            it.bindBack { onBackPressed() }
        }
    }

    private fun initCalendarView() {
        calendarView?.let {calendarView ->
            calendarView.scrollToCalendar(selectDate.dateYear(), selectDate.dateMonth(), selectDate.dateDay())
            // A null calendar, or a date DateHelper cannot build, leaves both the list and the
            // title as they were.
            calendarView.setOnDateSelectedListener(object : CalendarView.OnDateSelectedListener {
                override fun onDateSelected(calendar: Calendar?, isClick: Boolean) {
                    calendar?.let {calendar ->
                        DateHelper.getDateForYmd(calendar.year, calendar.month, calendar.day)?.let { date ->
                            refreshListView(date)
                            calendarTitle?.text = LanguagesHelper.uiAttendanceCurrentDate(calendar.year.toString(), calendar.month.toString(), calendar.day.toString())
                        }
                    } ?:return
                }
            })
            calendarView.setOnMonthChangeListener(object : CalendarView.OnMonthChangeListener {
                override fun onMonthChange(year: Int, month: Int) {
                    // Each month change triggers a fresh server load for that month, with no
                    // caching of months already seen.
                    loadCalendarData(year, month)

                    // These start at 0, so if calendarView is null the check below sees a
                    // mismatch, but the safe-call scroll then does nothing.
                    var curYear = 0;
                    var curMonth = 0;

                    calendarView?.let { calendarView ->
                        curYear = calendarView.curYear
                        curMonth = calendarView.curMonth
                    }

                    // When the new month differs from the view's curYear/curMonth, the view
                    // scrolls to day 1 of that month. For example, paging from curMonth 5 to month
                    // 6 scrolls to day 1 of month 6.
                    if (curYear != year || curMonth != month) {
                        calendarView?.scrollToCalendar(year, month, 1)
                    }
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored.
        if (Activity.RESULT_OK != resultCode) return

        if (REQUEST_CODE_SUPPLEMENT_SUCCESS == requestCode) {
            Global.showMessage(LanguagesHelper.hintSupplementSuccess)
            // The reload uses the month of the day that was selected when the form opened; with no
            // selected day, the success message still shows but nothing reloads.
            val selectedDayModel = calendarModel.selectedDayModel ?: return
            val atdDate = selectedDayModel.atdDate ?: return

            loadCalendarData(atdDate.dateYear(), atdDate.dateMonth())
        }
    }

    private fun refreshCalendarView() {
        // Old markers are cleared first, so a day that lost all its nodes after a reload also
        // loses its dot.
        calendarView?.clearSchemeDate()
        val dots = mutableMapOf<String, Calendar>()
        calendarModel.dayModelDic.forEach {(_, value) ->
            if (value.nodeModelArray.isEmpty()) return@forEach
            val atdDate = value.atdDate
            val calendar = Calendar()
            calendar.year = atdDate.dateYear()
            calendar.month = atdDate.dateMonth()
            calendar.day = atdDate.dateDay()

            // Normal days are marked green and all other days orange, rgb(255, 165, 0).
            calendar.schemeColor = if (value.isNormal) Color.GREEN else Color.rgb(255, 165, 0)

            // The key is the Calendar's string form, so there is one marker per date, and a second
            // model for the same date overwrites the first.
            val scheme = calendar.toString()
            dots[scheme] = calendar
        }
        calendarView?.setSchemeDate(dots)
        calendarView?.update()
    }

    private fun refreshListView(selectedDate: Date) {
        // If no day model matches the date, the list falls back to an empty list.
        calendarModel.updateSelectedDayModel(selectedDate)

        val nodeModelArray = calendarModel.selectedDayModel?.nodeModelArray ?: listOf()
        // A new adapter is built on every refresh; resource 0 is never used because getView builds
        // its own row view.
        val nodeAdapter = NodeAdapter(this, 0, nodeModelArray)
        nodeAdapter.supplementClockInHandle = { supplementClockInEvent(it) }
        listView?.adapter = nodeAdapter
    }


    private fun loadCalendarData(year: Int, month: Int) {
        val url = UrlHelper.getWorkAtdSendMobileAttendanceCalendarInfoUrl()
        val requestParam = mutableMapOf<String, Any?>()
        requestParam["year"] = year
        requestParam["month"] = month

        // The dialog is dismissed first in the callback, on both success and failure.
        val dlg = WaitDialog.showProgressDialog(this, "")

        HttpRequestHelper.requestOfBgThreadPost(url, requestParam, {success, result ->
            dlg.dismiss()
            // Failure means either the transport failed or the body's "success" is false; the
            // calendar and list then keep their previous data.
            if (!success || !result.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.errorLoadClockInCalendarDataFailure)
                return@requestOfBgThreadPost
            }
            calendarModel.setMonthData(result.parseJSONArray("data").toJSONList())
            refreshCalendarView()

            // After a reload, the list is rebuilt for the day still selected in the calendar, so
            // it picks up new nodes, for example after a supplement. With no selection the list is
            // left unchanged.
            val selectYear = calendarView?.selectedCalendar?.year
            val selectMonth = calendarView?.selectedCalendar?.month
            val selectDay = calendarView?.selectedCalendar?.day
            if (null != selectYear && null != selectMonth && null != selectDay) {
                DateHelper.getDateForYmd(selectYear, selectMonth, selectDay)?.also { refreshListView(it) }
            }
        })
    }

    /**
     * The tap is ignored unless a selected day with a date exists.
     */
    private fun supplementClockInEvent(model: WorkAttendanceClockInNodeModel) {
        val selectedDayModel = calendarModel.selectedDayModel ?: return
        val atdDate = selectedDayModel.atdDate ?: return

        val intent = Intent(this, WorkAttendanceOperationFormActivity::class.java)
        // The node's workTime and its index (sent under the key "time") are passed as a JSON
        // string for the form to read.
        intent.putExtra("SUPPLEMENT_NODES",
            "{\"workTime\":\"${model.workTime}\",\"time\":\"${model.index}\"}")
        intent.putExtra("SUPPLEMENT_DATE", atdDate.toStringOfDefaultPattern())
        startActivityForResult(intent, REQUEST_CODE_SUPPLEMENT_SUCCESS)
    }

    private fun initListView() {

    }

    private class NodeAdapter(context: Context, resource: Int, objects: List<WorkAttendanceClockInNodeModel>) :
        ArrayAdapter<WorkAttendanceClockInNodeModel>(context, resource, objects) {

        /**
         * Set by refreshListView; each row calls it with its own node when the row's supplement
         * action fires.
         */
        var supplementClockInHandle : ((WorkAttendanceClockInNodeModel) -> Unit)? = null

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            val item = getItem(position)
            val nodeItemView = WorkAttendanceClockInNodeItemView(context)
            item?.let { nodeItemView.setModel(it) }
            // Only the row at position 0 hides its top vertical line.
            nodeItemView.hideTopVerticalLine(0 == position)

            nodeItemView.bindSupplementClockIn { supplementClockInHandle?.invoke(it) }
            return nodeItemView
        }
    }
}
