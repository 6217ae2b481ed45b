/*
 * Shows a month-by-month list of attendance clock-in records fetched from the server, and lets the
 * user attach a remark to a shift's clock-in or clock-out or open a location screen for it.
 * onCreate finds the views, sets the refresh and load-more listeners, the title bar and the remark
 * view, then starts an automatic refresh. Pull-to-refresh resets startDate to now and replaces the
 * list, while load-more steps startDate back a month and appends. The adapter's row callbacks
 * store the chosen day, shift and clock-in/out flag in fields that the remark submission reads
 * later. After a successful submission every month from the current one back to startDate is
 * fetched again and the whole list replaced.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.SchedulingAttendanceRecordListAdapter
import com.talvidor.crmv.extents.dateMonth
import com.talvidor.crmv.extents.dateYear
import com.talvidor.crmv.extents.lastMonthToday
import com.talvidor.crmv.extents.toStringOfYMDPattern
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.SchedulingAttendanceAtdModel
import com.talvidor.crmv.viewModels.SchedulingAttendanceLocationDetailModel
import com.talvidor.crmv.viewModels.SchedulingAttendanceShiftsModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.SchedulingAttendanceFillInRemarkView
import com.talvidor.crmv.widget.WaitDialog
import java.util.Date

class SchedulingAttendanceRecordActivity : Activity() {

    private var titleView: CustomTitleView? = null
    private var listRefreshLayout: RefreshLayout? = null
    private var listView: ListView? = null
    private var fillInRemarkView: SchedulingAttendanceFillInRemarkView? = null

    private var listAdapter: SchedulingAttendanceRecordListAdapter? = null

    /**
     * Oldest month loaded so far. Its year and month are the request parameters, and
     * refreshListView compares it with today to choose between replacing and appending.
     */
    private var startDate: Date = Date()

    /**
     * Selection made by the last remark tap. It is shared between shiftsFillInRemarkHandle, which
     * writes it, and fillInRemarkEvent, which sends it.
     */
    private var clockInAtdModel: SchedulingAttendanceAtdModel? = null
    private var clockInShiftsModel: SchedulingAttendanceShiftsModel? = null
    private var isGoToWorkClockIn: Boolean = true

    private val titleViewBackHandle: () -> Unit = { onBackPressed() }
    /**
     * Keeps the remark text already typed only when the same day (compared as a Y-M-D string), the
     * same shift id and the same clock-in/out side is tapped again. Otherwise the view is reset,
     * and always on the first tap, when clockInShiftsModel is still null.
     */
    private var shiftsFillInRemarkHandle: (SchedulingAttendanceAtdModel, SchedulingAttendanceShiftsModel, Boolean) -> Unit = { model, shiftsModel, isGoToWork ->
        if (model.date.toStringOfYMDPattern() != clockInAtdModel?.date?.toStringOfYMDPattern() ||
                clockInShiftsModel == null ||
                shiftsModel.shiftsId != clockInShiftsModel!!.shiftsId ||
                isGoToWork != isGoToWorkClockIn) {

            fillInRemarkView?.resetData()
        }
        clockInAtdModel = model
        clockInShiftsModel = shiftsModel
        isGoToWorkClockIn = isGoToWork
        fillInRemarkView?.setVisibility(View.VISIBLE)
    }
    /**
     * Packs the day, shift and flag into a location detail model and passes it to the location
     * screen as a JSON string under the "LOCATION_DETAIL" extra.
     */
    private val shiftsShowLocationHandle: (SchedulingAttendanceAtdModel, SchedulingAttendanceShiftsModel, Boolean) -> Unit = { model, shiftsModel, isGoToWork ->
        val locationDetail = SchedulingAttendanceLocationDetailModel(model, shiftsModel, isGoToWork)
        val jsonObject = locationDetail.toJSONObject()
        val intent = Intent(this, SchedulingAttendanceShowLocationActivity::class.java)
        intent.putExtra("LOCATION_DETAIL", jsonObject.toString())
        startActivity(intent)
    }
    private val fillInRemarkViewSubmitHandle: (String) -> Unit = { remark -> fillInRemarkEvent(remark) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scheduling_attendance_record)
        initInjectViews()
        initEnterData()
        initTitleView()
        initListView()
        initFillInRemarkView()

        // Fires the refresh listener set in initEnterData, which makes the first load, so
        // initEnterData has to run before this call.
        listRefreshLayout?.autoRefresh()
    }

    private fun initInjectViews() {
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        listRefreshLayout = findViewById<View>(R.id.list_refresh_layout) as? SmartRefreshLayout
        listView = findViewById<View>(R.id.list_view) as? ListView
        fillInRemarkView = findViewById<View>(R.id.fill_in_remark_view) as? SchedulingAttendanceFillInRemarkView
    }

    private fun initEnterData() {
        // 下拉刷新listView
        listRefreshLayout?.setOnRefreshListener {
            startDate = Date()

            loadAtdRecordData()
        }

        // 上拉加载上一个月的数据
        listRefreshLayout?.setOnLoadMoreListener {
            // Each load-more moves one month further back. For example, on 10 June two load-mores
            // request May and then April.
            startDate = startDate.lastMonthToday()

            loadAtdRecordData()
        }
    }

    private fun initTitleView() {
        titleView?.setTitle(LanguagesHelper.uiSchedulingAttendanceClockInRecord)
        titleView?.bindBack(titleViewBackHandle)
    }

    private fun initListView() {

    }

    private fun initFillInRemarkView() {
        fillInRemarkView?.bindSubmit(fillInRemarkViewSubmitHandle)
    }

    /**
     * Both listeners call this. Its callback ends both the refresh and the load-more animations,
     * since either one may have started the request. The data counts only if the transport
     * succeeded and the body's "success" is true.
     */
    private fun loadAtdRecordData() {
        val url = UrlHelper.getSchedulingAttendanceSendAtdScheduleBeforeTenDays()

        val params = LinkedHashMap<String, Any?>()
        params["year"] = startDate.dateYear()
        params["month"] = startDate.dateMonth()

        HttpRequestHelper.requestOfBgThreadPost(url, params) {
            isSuccess, jsonResult ->

            listRefreshLayout?.finishRefresh()
            listRefreshLayout?.finishLoadMore()

            var isSuccessOfData = false
            if(isSuccess) {
                isSuccessOfData = jsonResult.parseBoolean("success")
            }

            if(isSuccessOfData) {
                // 读取数据
                val dataArray = jsonResult.parseJSONArray("data")
                val jsonObjectList = dataArray.toJSONList()
                val dataList = ArrayList<SchedulingAttendanceAtdModel>()
                for(jsonObject in jsonObjectList) {
                    val model = SchedulingAttendanceAtdModel(jsonObject)
                    // Days with no shifts are dropped, so they never become rows.
                    if(model.shiftsList.isNotEmpty())
                        dataList.add(model)
                }

                // 刷新列表
                refreshListView(dataList)
            }
            else {
                Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            }
        }
    }

    /**
     * The first result creates the adapter and binds the row callbacks. After that the list is
     * replaced or extended.
     */
    private fun refreshListView(modelList: List<SchedulingAttendanceAtdModel>) {
        if(listAdapter == null) {
            listAdapter = SchedulingAttendanceRecordListAdapter(this, modelList)
            listAdapter!!.bindFillInRemark(shiftsFillInRemarkHandle)
            listAdapter!!.bindShowLocation(shiftsShowLocationHandle)
            listView?.adapter = listAdapter
        }
        else {
            // 如果是下拉刷新则使用替换 否则使用添加
            if(startDate.toStringOfYMDPattern() == Date().toStringOfYMDPattern()) {
                listAdapter?.setModelList(modelList)
            }
            else {
                listAdapter?.addModelList(modelList)
            }
        }
    }

    private fun fillInRemarkEvent(remark: String) {
        // Nothing is sent until a shift has been chosen through the remark callback.
        if(clockInShiftsModel == null || clockInAtdModel == null) return

        val url = UrlHelper.getSchedulingAttendanceUpdateAtdScheduleRemark()

        val params = LinkedHashMap<String, Any?>()
        params["atdScheduleGroupId"] = clockInAtdModel!!.id
        params["atdScheduleDate"] = clockInAtdModel!!.date.toStringOfYMDPattern()
        params["timeSetId"] = clockInShiftsModel!!.shiftsId
        // Carries the clock-in (true) or clock-out (false) side chosen with the shift.
        params["isSin"] = isGoToWorkClockIn
        params["remark"] = remark

        // The dialog is dismissed in the callback on both success and failure.
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) {
            isSuccess, jsonResult ->

            waitDialog.dismiss()

            var isSuccessOfData = false
            if(isSuccess) {
                isSuccessOfData = jsonResult.parseBoolean("success")
            }

            if(isSuccessOfData) {
                Global.showMessage(LanguagesHelper.hintSubmitSuccess)

                fillInRemarkView?.setVisibility(View.GONE)
                fillInRemarkView?.resetData()
                // Reloads every loaded month so the new remark shows.
                reloadLoadedMonths(Date(), startDate, ArrayList())
            }
            else {
                Global.showMessage(LanguagesHelper.errorSubmitFailure)
            }
        }
    }

    /**
     * Fetches one month per request, from month back to oldestMonth, chaining each next request
     * from the previous callback. Rows collect newest month first in loadedList, and the adapter
     * gets them in one replace once the oldest month is in. A failed request stops the chain with
     * an error message and leaves the list as it was.
     */
    private fun reloadLoadedMonths(month: Date, oldestMonth: Date, loadedList: ArrayList<SchedulingAttendanceAtdModel>) {
        val url = UrlHelper.getSchedulingAttendanceSendAtdScheduleBeforeTenDays()

        val params = LinkedHashMap<String, Any?>()
        params["year"] = month.dateYear()
        params["month"] = month.dateMonth()

        HttpRequestHelper.requestOfBgThreadPost(url, params) {
            isSuccess, jsonResult ->

            if(isSuccess && jsonResult.parseBoolean("success")) {
                val jsonObjectList = jsonResult.parseJSONArray("data").toJSONList()
                for(jsonObject in jsonObjectList) {
                    val model = SchedulingAttendanceAtdModel(jsonObject)
                    if(model.shiftsList.isNotEmpty())
                        loadedList.add(model)
                }

                // Compares months as year*12+month so that a change of year works. With current
                // index Y*12+6 and oldest Y*12+4, months 6, 5 and 4 are fetched, and then the list
                // is set.
                if(month.dateYear() * 12 + month.dateMonth() <= oldestMonth.dateYear() * 12 + oldestMonth.dateMonth()) {
                    listAdapter?.setModelList(loadedList)
                }
                else {
                    reloadLoadedMonths(month.lastMonthToday(), oldestMonth, loadedList)
                }
            }
            else {
                Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            }
        }
    }

    companion object {

    }
}
