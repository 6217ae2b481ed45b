/*
 * Shows a month calendar above a list of schedule entries for the selected day, and for the visit
 * schedule loads each month's entries from the server. Control runs from onCreate through the init
 * steps into loadVisitScheduleData, whose callback fills the shared scheduleMonthModel, then
 * redraws the calendar marks and rebuilds the list. Picking a date rebuilds the list from that
 * model, and changing month reloads it. Tapping a visit row opens ListActivity2, filtered to that
 * day and that row's follow type.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.Schedule2ListAdapter
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.dateDay
import com.talvidor.crmv.extents.dateMonth
import com.talvidor.crmv.extents.dateYear
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringOfDefaultAndDayEndPattern
import com.talvidor.crmv.extents.toStringOfDefaultAndDayStartPattern
import com.talvidor.crmv.helper.DateHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.ScheduleDayItemModel
import com.talvidor.crmv.viewModels.ScheduleDayModel
import com.talvidor.crmv.viewModels.ScheduleMonthModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject
import java.util.Date
import java.util.LinkedHashMap

/**
 * Single screen whose behaviour is chosen by scheduleType, which is read from the launching
 * intent.
 */
class Schedule2Activity : Activity() {

    companion object {
        /**
         * Intent extra key for the text shown in the title bar.
         */
        const val INTENT_EXTRA_ENTER_TITLE = "ENTER_TITLE"
        /**
         * Intent extra key for an Int; initEnterData maps only 3 to VISIT_SCHEDULE.
         */
        const val INTENT_EXTRA_SCHEDULE_TYPE = "SCHEDULE_TYPE"
    }

    enum class ScheduleType {
        SCHEDULE_PLAN, SCHEDULE_SUMMARY, VISIT_SCHEDULE // 日程计划、日程总结、拜访日程
    }

    /**
     * Stays SCHEDULE_PLAN unless the intent carries 3; SCHEDULE_SUMMARY is never assigned anywhere
     * in this class.
     */
    private var scheduleType = ScheduleType.SCHEDULE_PLAN
    private var enterTitle = LanguagesHelper.uiScheduleSchedule

    /**
     * Holds the loaded month's data by day plus the selected day, and is read by both refresh
     * methods and the row click handler.
     */
    private val scheduleMonthModel = ScheduleMonthModel()

    private var listView: ListView? = null
    private var titleView: CustomTitleView? = null
    private var calendarView: CalendarView? = null
    private var calendarTitle: TextView? = null
    private var moduleModel: ModuleModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule2)

        // Views must be found first, because the later init steps call them through safe calls and
        // would silently do nothing otherwise. enterTitle and scheduleType must be read before the
        // title is set and the first load starts.
        initInjectViews()
        initEnterData()
        initTitleView()
        initCalendarView()
        initListView()

        // Only the visit schedule loads at start, using today's year and month.
        when (scheduleType) {
            ScheduleType.VISIT_SCHEDULE    -> {
                val date = Date()
                loadVisitScheduleData(
                        date.dateYear(),
                        date.dateMonth()
                )
            }
            ScheduleType.SCHEDULE_PLAN     -> {
            }
            ScheduleType.SCHEDULE_SUMMARY  -> {
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


    }

    private fun initInjectViews() {
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        calendarTitle = findViewById<View>(R.id.calendar_title_text_view) as? TextView
        calendarView = findViewById<View>(R.id.calendar_view) as? CalendarView
        listView = findViewById<View>(R.id.list_view) as? ListView
    }

    private fun initEnterData() {
        val intent = intent ?: return

        // A present intent without this extra gives an empty title, not the default from the field
        // initialiser.
        enterTitle = intent.getStringExtra(INTENT_EXTRA_ENTER_TITLE) ?: ""
        // The default is 1, so a missing extra or any value other than 3 yields SCHEDULE_PLAN.
        val scheduleType = intent.getIntExtra(INTENT_EXTRA_SCHEDULE_TYPE, 1)
        this.scheduleType = when (scheduleType) {
            3    -> ScheduleType.VISIT_SCHEDULE
            else -> ScheduleType.SCHEDULE_PLAN
        }
    }

    private fun initTitleView() {
        titleView?.setTitle(enterTitle)
        // titleViewBackHandle is set when the object is constructed, so it is already available
        // here even though it is declared at the end of the class.
        titleView?.bindBack(titleViewBackHandle)
    }

    private fun initCalendarView() {
        // 设置列表重新加载
        calendarView?.setOnDateSelectedListener(object : CalendarView.OnDateSelectedListener {
            override fun onDateSelected(calendar: Calendar, isClick: Boolean) {
                // When the date cannot be built, neither the list nor the date label changes.
                DateHelper.getDateForYmd(calendar.year, calendar.month, calendar.day)?.let {
                    refreshListView(it)
                    calendarTitle?.text = calendar.let { c ->
                        LanguagesHelper.uiAttendanceCurrentDate(c.year.toString(), c.month.toString(), c.day.toString())
                    }
                }
            }
        })

        // 月份发生变化时，重新加载数据
        calendarView?.setOnMonthChangeListener(object : CalendarView.OnMonthChangeListener {
            override fun onMonthChange(year: Int, month: Int) {
                when (scheduleType) {
                    ScheduleType.VISIT_SCHEDULE -> loadVisitScheduleData(year, month)
                    ScheduleType.SCHEDULE_PLAN     -> {
                    }
                    ScheduleType.SCHEDULE_SUMMARY  -> {
                    }
                }

                // Both fall back to 0 when the view is missing, and then the scroll call is
                // skipped by its safe call anyway.
                val currentYear = calendarView?.curYear ?: 0
                val currentMonth = calendarView?.curMonth ?: 0
                // For example, a change reported as 2024/5 while the view's curYear/curMonth is
                // 2024/4 scrolls to day 1 of 2024/5.
                if (currentYear != year || currentMonth != month) {
                    calendarView?.scrollToCalendar(year, month, 1)
                }
            }
        })
    }

    private fun initListView() {
        listView?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Reads the same list the adapter was built from, so a position maps to the same
                // JSON row.
                val dataList = scheduleMonthModel.selectedDayModel?.dataList ?: emptyList()
                // Guards against a list shorter than the tapped position, e.g. size 2 with
                // position 2.
                if (dataList.size <= position) {
                    return
                }
                val model = dataList[position]

                when (scheduleType) {
                    ScheduleType.VISIT_SCHEDULE -> didSelectRowOfVisitSchedule(model)
                    ScheduleType.SCHEDULE_PLAN, ScheduleType.SCHEDULE_SUMMARY -> {

                    }
                }
            }
        })
    }

    // 刷新日历样式
    private fun refreshCalendarView() {
        // 清除日历现有的标记，然后设置为当前数据中的标记
        calendarView?.clearSchemeDate()
        // Keyed by each Calendar's toString(), so two entries with equal keys keep only the last
        // one. Days with no schemeColor get no mark.
        val schemes = LinkedHashMap<String, Calendar>().apply {
            scheduleMonthModel.dayModelDic.forEach {
                val date = it.value.date
                val color = it.value.schemeColor ?: return@forEach
                val scheme = Calendar().apply {
                    year = date.dateYear()
                    month = date.dateMonth()
                    day = date.dateDay()
                    schemeColor = color
                }
                put(scheme.toString(), scheme)
            }
        }
        // The marks are replaced first, then update() redraws the view so they appear.
        calendarView?.setSchemeDate(schemes)
        calendarView?.update()
    }

    // 刷新列表
    private fun refreshListView(selectedDate: Date) {
        // The selection must move before dataList is read, or the list would show the previous
        // day.
        scheduleMonthModel.updateSelectedDayModel(selectedDate)

        val dataList = scheduleMonthModel.selectedDayModel?.dataList ?: emptyList()
        // Each JSON row is wrapped together with scheduleType, so the adapter can render it for
        // this mode.
        val modelList = dataList.map { ScheduleDayItemModel(it, scheduleType) }
        // A new adapter is built on every refresh instead of changing the old one.
        val adapter =
                Schedule2ListAdapter(this@Schedule2Activity, R.layout.schedule_day_item, modelList)

        listView?.adapter = adapter
    }



    // 加载拜访日程数据
    private fun loadVisitScheduleData(year: Int, month: Int) {
        val url = UrlHelper.getVisitScheduleUrl()
        val para = LinkedHashMap<String, Any?>()
        // year and month go to the server exactly as given by the caller: today's date at start,
        // or the month the calendar reports.
        para["year"] = year
        para["month"] = month

        // The dialog is dismissed first in the callback, so it closes on success and failure
        // alike.
        val dialog = WaitDialog.showProgressDialog(this, "")

        HttpRequestHelper.requestOfBgThreadPost(url, para) { success, data ->
            dialog.dismiss()

            // Only an explicit false in "success" counts as a server failure, besides a failed
            // request.
            if (!success || data.parseBoolean("success") == false) {
                Global.showMessage(LanguagesHelper.errorRequestDataFailure)
                return@requestOfBgThreadPost
            }

            // The order matters: the model gets the rows first, then the calendar marks and the
            // list both read from it.
            val dataList = data.parseJSONArray("data").toJSONList()
            scheduleMonthModel.setVisitScheduleData(dataList)
            refreshCalendarView()

            // 这里要刷新列表，因为列表依赖于【dataList】的数据
            // 如果不在这里刷新的话，进入界面后数据是空的
            val year = calendarView?.selectedCalendar?.year ?: return@requestOfBgThreadPost
            val month = calendarView?.selectedCalendar?.month ?: return@requestOfBgThreadPost
            val day = calendarView?.selectedCalendar?.day ?: return@requestOfBgThreadPost
            DateHelper.getDateForYmd(year, month, day)?.let { refreshListView(it) }
        }
    }

    // 点击一行拜访日程时，按所选日期和该行的跟进类型筛选，打开跟进列表
    private fun didSelectRowOfVisitSchedule(data: JSONObject) {
        // Without a selected date, nothing is opened.
        val calendar = calendarView?.selectedCalendar ?: return
        val year = calendar.year
        val month = calendar.month
        val day = calendar.day
        val date = DateHelper.getDateForYmd(year, month, day) ?: return
        // The two strings bound the selected day from its start to its end. The first filter keeps
        // planDate within that range, and the second keeps followType in a one-element list
        // holding this row's value.
        val dateStart = date.toStringOfDefaultAndDayStartPattern()
        val dateEnd = date.toStringOfDefaultAndDayEndPattern()
        val followType = data.parseInt("followType")

        val filterStr1 =
                "{\"endDateFieldValue\":\"${dateEnd}\",\"searchFieldOperation\":\"ilike\",\"startDateFieldValue\":\"${dateStart}\",\"dbType\":\"java.util.Date\",\"searchFieldValue\":\"CUSTOM\",\"searchFieldName\":\"planDate\"}"
        val filterStr2 =
                "{\"searchFieldOperation\":\"in\",\"dbType\":\"java.lang.Integer\",\"searchFieldValue\":[$followType],\"searchFieldName\":\"followType\"}"
        // Each filter string is parsed into a JSONObject, and the list is serialised back into one
        // JSON array string for the extra.
        val filterArr = listOf(filterStr1.toJSONObject(), filterStr2.toJSONObject())

        val intent = Intent(this@Schedule2Activity, ListActivity2::class.java)
        // These ids tell ListActivity2 which module and view to show; the filters go in
        // ENTER_SEARCH_CONDITIONS.
        intent.putExtra("MODULE_ID", "customer_follow")
        intent.putExtra("VIEW_ID", "customerFollowMList")
        intent.putExtra("ENTER_SEARCH_CONDITIONS", filterArr.toJSONArray().toString())
        startActivity(intent)
    }

    // TitleView 返回
    private val titleViewBackHandle: (() -> Unit) = {
        onBackPressed()
    }
}
