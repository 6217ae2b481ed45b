/*
 * Shows one day of route records for the logged-in account in one of two modes, switched by the
 * title bar's right button. Summary mode builds its rows locally from the route list passed in the
 * intent and adds idle-gap rows between routes. Details mode fetches rows from the server ten at a
 * time through a pull-to-refresh layout and keeps them in empLocusDetailsList. onCreate binds the
 * views, reads the intent extras, then sets up the title and the list, and each toggle runs the
 * last two steps again. Tapping a detail row opens a map screen with that row's data.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.EmpLocusDetailsAdapter
import com.talvidor.crmv.adapter.EmpLocusSummaryAdapter
import com.talvidor.crmv.extents.toDateOfYmdHmsFormat
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toStringOfYMDPattern
import com.talvidor.crmv.extents.toStringOfDefaultAndDayStartPattern
import com.talvidor.crmv.extents.toStringOfDefaultAndDayEndPattern
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.EmpLocusDetailsModel
import com.talvidor.crmv.viewModels.EmpLocusModel
import com.talvidor.crmv.viewModels.EmpLocusSummaryModel
import com.talvidor.crmv.views.CustomTitleView
import org.json.JSONObject
import java.util.Date

class EmpLocusDetailsActivity : Activity() {
    private var titleView: CustomTitleView? = null

    private var summaryListView: ListView? = null

    private var detailsListRefreshLayout: SmartRefreshLayout? = null
    private var detailsListView: ListView? = null

    /**
     * Selects the visible mode. It comes from the intent and is flipped by the right title button.
     */
    private var isLocusSummary = false
    /**
     * Stays null when the EMP_LOCI extra is missing or empty, which leaves the summary list empty.
     */
    private var empLocusList: List<EmpLocusModel>? = null
    /**
     * When null, both the summary times and the details request fall back to the current date.
     */
    private var locusDate: Date? = null
    private var empLocusDetailsList: List<EmpLocusDetailsModel>? = null
    private var detailsAdapter: EmpLocusDetailsAdapter? = null
    /**
     * One-based page number. Refresh resets it to 1, load-more increments it, and a failed
     * load-more steps it back.
     */
    private var detailPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emp_locus_details)

        initInjectViews()
        initEnterData()

        initTitleView()
        initListView()
    }

    @Suppress("UseExpressionBody")
    private fun initInjectViews() {
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView

        summaryListView = findViewById<View>(R.id.summary_list_view) as? ListView

        detailsListRefreshLayout = findViewById<View>(R.id.details_list_refresh_layout) as? SmartRefreshLayout
        detailsListView = findViewById<View>(R.id.details_list_view) as? ListView
    }

    @Suppress("UseExpressionBody")
    private fun initEnterData() {
        // With no intent, the defaults remain: details mode, no routes and no date.
        if (intent == null) {
            return
        }

        isLocusSummary = intent.getBooleanExtra(INTENT_EXTRA_IS_SUMMARY, false)

        val sEmpLocusList = intent.getStringExtra(INTENT_EXTRA_EMP_LOCI) ?: ""
        if (sEmpLocusList.isNotEmpty()) {
            // Array order is kept, and the summary treats each element's predecessor as the
            // previous route when measuring gaps.
            empLocusList = sEmpLocusList.toJSONArray().toJSONList().map { EmpLocusModel(it) }
        }

        val sLocusDate = intent.getStringExtra(INTENT_EXTRA_LOCUS_DATE) ?: ""
        if (sLocusDate.isNotEmpty()) {
            locusDate = sLocusDate.toDateOfYmdHmsFormat()
        }
    }

    /**
     * Runs again on every toggle, so the title, the right label and both handlers always match the
     * current isLocusSummary.
     */
    private fun initTitleView() {
        titleView?.apply {
            setTitle(if (isLocusSummary) LanguagesHelper.uiEmpLocusEmpListOfRoutes(LoginHelper.accountModel.name)
            else LanguagesHelper.uiEmpLocusEmpDetailOfRoutes(LoginHelper.accountModel.name))
        }
        titleView?.apply {
            setRightTitle(if (isLocusSummary) LanguagesHelper.uiEmpLocusDetail else LanguagesHelper.uiEmpLocusDetailsList)
        }
        titleView?.apply {
            bindBack(titleViewBackHandle)
        }
        titleView?.apply {
            bindRight(titleViewRightHandle)
        }
    }

    private val titleViewBackHandle: () -> Unit = {
        onBackPressed()
    }

    /**
     * After the flip, the list setup runs again, and entering details mode starts a fresh page-1
     * load.
     */
    private val titleViewRightHandle: () -> Unit = {
        isLocusSummary = !isLocusSummary
        initTitleView()
        initListView()
    }

    @Suppress("RedundantSetter")
    private fun initListView() {
        // Only one of the two lists is visible at a time.
        summaryListView?.visibility = if (isLocusSummary) View.VISIBLE else View.GONE
        detailsListRefreshLayout?.visibility = if (isLocusSummary) View.GONE else View.VISIBLE

        if (isLocusSummary) {
            val modelList = makeEmpLocusSummaryList()
            val adapter = EmpLocusSummaryAdapter(this@EmpLocusDetailsActivity, modelList)
            summaryListView?.adapter = adapter
        } else {
            detailsListRefreshLayout?.setOnRefreshListener {
                detailPage = 1
                loadEmpDetailsData()
            }

            detailsListRefreshLayout?.setOnLoadMoreListener {
                detailPage += 1
                loadEmpDetailsData()
            }

            // The position check ignores taps beyond the loaded rows. The row's data is passed as
            // a string under GEO_INFO.
            detailsListView?.setOnItemClickListener { _: AdapterView<*>, _: View, position: Int, _: Long ->
                val list = empLocusDetailsList
                if (list != null && list.size > position) {
                    val model = list[position]
                    val mapIntent = Intent(this@EmpLocusDetailsActivity, BaiduMapActivity::class.java)
                    mapIntent.putExtra("GEO_INFO", model.data!!.toString())
                    startActivity(mapIntent)
                }

            }

            // Starts a refresh, which runs the refresh listener above and loads page 1.
            detailsListRefreshLayout?.autoRefresh()
        }

    }

    @Suppress("LocalVariableName")
    private fun makeEmpLocusSummaryList(): List<EmpLocusSummaryModel> {
        val list = ArrayList<EmpLocusSummaryModel>()
        if (empLocusList != null) {
            val locusDate_ = locusDate ?: Date()

            val size = empLocusList!!.size
            for (i in 0 until size) {
                // add the gap before this route if it is longer than a minute
                val model = empLocusList!![i]
                var lastEndTime: Date? = null
                if (i == 0) {
                    // The first route measures from the account's locusStartTime on the locus day,
                    // with ":00" seconds appended. A null parse result skips the gap row.
                    lastEndTime = "${locusDate_.toStringOfYMDPattern()} ${LoginHelper.accountModel.locusStartTime}:00".toDateOfYmdHmsFormat()
                } else {
                    lastEndTime = empLocusList!![i - 1].endTime
                }
                val startTime = model.startTime
                // The gap must exceed 60000 ms. A route starting exactly one minute after the
                // previous end gets no gap row.
                if (lastEndTime != null && startTime != null && startTime.time - lastEndTime.time > 1 * 60 * 1000) {
                    list.add(EmpLocusSummaryModel(lastEndTime, startTime))
                }

                // add geohash info
                list.add(EmpLocusSummaryModel(model))

                // add the gap up to the locus end time after the final route
                val currentDate = Date()
                // Only the final route can get a trailing gap row.
                if (i == empLocusList!!.size - 1) {
                    if (LoginHelper.accountModel.locusEndTime.isNotEmpty()) {
                        // only when the locus date is not today
                        if (currentDate.toStringOfYMDPattern() != locusDate_.toStringOfYMDPattern()) {
                            // Uses the same day-plus-time-plus-":00" construction as the start
                            // time, here with locusEndTime.
                            val endTime = "${locusDate_.toStringOfYMDPattern()} ${LoginHelper.accountModel.locusEndTime}:00".toDateOfYmdHmsFormat()
                            val model_endTime = model.endTime
                            if (model_endTime != null && endTime != null && endTime.time - model_endTime.time > 1 * 60 * 1000) {
                                list.add(EmpLocusSummaryModel(model_endTime, endTime))
                            }
                        }
                    }
                }

            }
        }
        return list
    }

    @Suppress("UselessCallOnCollection")
    private fun loadEmpDetailsData() {
        // Falls back to today, the same as the summary does.
        val locusDate_ = locusDate ?: Date()
        val url = UrlHelper.getLocusEmpLocusDetailInfoUrl()
        val params = mutableMapOf<String, Any>()
        // The date range spans the whole locus day, from its start to its end.
        params["startDate"] = locusDate_.toStringOfDefaultAndDayStartPattern()
        params["endDate"] = locusDate_.toStringOfDefaultAndDayEndPattern()
        params["employee"] = LoginHelper.accountModel.id
        params["page"] = detailPage
        // With detailPage at 1, 2 and 3 this sends start 0, 10 and 20, each with limit 10.
        params["start"] = (detailPage - 1) * 10
        params["limit"] = 10
        // Both loading indicators are stopped first, whatever the outcome of the request.
        HttpRequestHelper.requestOfBgThreadPost(url, params, { flag: Boolean, result: JSONObject ->
            detailsListRefreshLayout?.finishRefresh()
            detailsListRefreshLayout?.finishLoadMore()

            var list: List<EmpLocusDetailsModel> = listOf()
            // A failure shows a message and yields an empty list. On page 1 that clears any rows
            // already shown.
            if (flag && (result.parseBoolean("success"))) {
                list = result.parseJSONArray("data").toJSONList().map { EmpLocusDetailsModel(it) }
            } else {
                Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            }
            // Page 1 replaces the list. Later pages are appended into a new list built from the
            // old rows plus the new ones.
            if (detailPage == 1) {
                empLocusDetailsList = list
            } else {
                val newList = mutableListOf<EmpLocusDetailsModel>()
                newList.addAll(empLocusDetailsList.orEmpty())
                newList.addAll(list)
                empLocusDetailsList = newList
            }
            // A failed load-more undoes the increment, so the next load-more asks for the same
            // page again. For example, if page 3 fails, detailPage returns to 2 and the next
            // load-more retries page 3.
            if (!(flag && result.parseBoolean("success")) && detailPage > 1) {
                detailPage -= 1
            }

            refreshListViewOfLocusDetail()
        })
    }

    private fun refreshListViewOfLocusDetail() {
        // The list is null only before the first response arrives.
        if (empLocusDetailsList == null) {
            return
        }

        // The first response creates the adapter, and later responses hand the updated list to
        // that same adapter.
        if (detailsAdapter == null) {
            detailsAdapter = EmpLocusDetailsAdapter(this@EmpLocusDetailsActivity, empLocusDetailsList!!)

            detailsListView?.adapter = detailsAdapter
        } else {
            detailsAdapter?.setModelList(empLocusDetailsList!!)
        }
    }

    companion object {
        /**
         * Intent extra keys: a boolean mode flag, a JSON array string of routes, and a date string
         * parsed by toDateOfYmdHmsFormat.
         */
        const val INTENT_EXTRA_IS_SUMMARY = "IS_SUMMARY"
        const val INTENT_EXTRA_EMP_LOCI = "EMP_LOCI"
        const val INTENT_EXTRA_LOCUS_DATE = "LOCUS_DATE"
    }
}
