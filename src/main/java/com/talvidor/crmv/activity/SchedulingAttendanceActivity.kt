/*
 * Runs the screen for clocking in and out of scheduled shifts. loadAtdData fetches today's and
 * yesterday's attendance records, lists their shifts, and starts a timer that refreshes the
 * location every five minutes; each location fix updates the offset distance on both records. A
 * clock-in tap from the list goes through clockInHandle, which either submits directly or opens
 * the photograph view, depending on the photo rule, the range and lateness. clockInShiftsModel and
 * isGoToWorkClockIn carry the chosen shift and direction from the list callbacks to the later
 * submit handlers. Photos are uploaded before the clock-in request, and every successful submit
 * reloads the data.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ListView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.SchedulingAttendanceListAdapter
import com.talvidor.crmv.extents.dateDay
import com.talvidor.crmv.extents.dateMonth
import com.talvidor.crmv.extents.dateYear
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.tomorrowAtThisMoment
import com.talvidor.crmv.extents.toDateOfHMFormat
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.extents.toStringOfYMDPattern
import com.talvidor.crmv.extents.yesterdayAtThisMoment
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LocationHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.SchedulingAttendanceAtdModel
import com.talvidor.crmv.viewModels.SchedulingAttendanceLocationDetailModel
import com.talvidor.crmv.viewModels.SchedulingAttendanceShiftsModel
import com.talvidor.crmv.views.SchedulingAttendanceFillInRemarkView
import com.talvidor.crmv.views.SchedulingAttendanceHeaderView
import com.talvidor.crmv.views.WorkAttendancePhotographView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject
import java.io.File
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max

class SchedulingAttendanceActivity : Activity() {

    companion object {
        /**
         * Passed to startActivityForResult for the camera and matched again in onActivityResult to
         * pick up the photo.
         */
        const val REQUEST_CODE_ACTION_IMAGE_CAPTURE = 3001

        /**
         * Optional extra; when it is absent or null, enterTitle keeps its default clock-in label.
         */
        const val INTENT_EXTRA_ENTER_TITLE = "ENTER_TITLE"
    }

    /**
     * Must be settled by initEnterData before initHeaderView copies it into the header, which is
     * why onCreate calls them in that order.
     */
    private var enterTitle = LanguagesHelper.uiAttendanceClockIn

    private var headerView: SchedulingAttendanceHeaderView? = null
    private var listView: ListView? = null
    private var photographView: WorkAttendancePhotographView? = null
    private var fillInRemarkView: SchedulingAttendanceFillInRemarkView? = null

    private var listAdapter: SchedulingAttendanceListAdapter? = null

    private var locationHelper: LocationHelper? = null
    private var locationTimer: Timer? = null

    /**
     * Holds whichever non-today record loadAtdData saw last; a shift's isTodayShifts chooses
     * between this and todayAtdModel in every handler.
     */
    private var yesterdayAtdModel: SchedulingAttendanceAtdModel? = null
    /**
     * Set from the record whose isToday is true; it stays as before if the response has no such
     * record.
     */
    private var todayAtdModel: SchedulingAttendanceAtdModel? = null

    /**
     * Set just before the camera launches and read back in onActivityResult as the photo's local
     * path.
     */
    private var photographFilePath: File? = null
    /**
     * Selected shift and direction, written by the list callbacks and read by showPhotographView,
     * clockInEvent and fillInRemarkEvent; they stay set after a submit.
     */
    private var clockInShiftsModel: SchedulingAttendanceShiftsModel? = null
    private var isGoToWorkClockIn = true

    //region handle

    private var headerViewBackHandle: () -> Unit = {
        onBackPressed()
    }

    private var headerViewRightHandle: () -> Unit = {
        val intent = Intent(this, SchedulingAttendanceRecordActivity::class.java)
        startActivity(intent)
    }

    /**
     * Manual refresh; it reuses the same LocationHelper as the timer.
     */
    private var headerViewLocationHandle: () -> Unit = {
        startLocation()
        Global.showMessage(LanguagesHelper.hintPositioning)
    }

    private var headerViewQuickHandle: () -> Unit = {
        val intent = Intent(this, SchedulingAttendanceCalendarActivity::class.java)
        startActivity(intent)
    }

    private val shiftsClockInHandle: (SchedulingAttendanceShiftsModel, Boolean) -> Unit =
        { shiftsModel, isGoToWork ->
            clockInHandle(shiftsModel, isGoToWork)
        }

    /**
     * Clears the photograph view when a different shift or direction is chosen, with the same test
     * as clockInHandle, then records the selection so the remark submit targets it.
     */
    private val shiftsFillInRemarkHandle: (SchedulingAttendanceShiftsModel, Boolean) -> Unit =
        { shiftsModel, isGoToWork ->
            val currentShiftsModel = clockInShiftsModel
            if (currentShiftsModel == null || shiftsModel.shiftsId != currentShiftsModel.shiftsId
                || isGoToWork != isGoToWorkClockIn) {
                photographView?.resetData()
            }
            clockInShiftsModel = shiftsModel
            isGoToWorkClockIn = isGoToWork
            fillInRemarkView?.visibility = View.VISIBLE
        }

    /**
     * If the matching day's record is null, nothing opens; otherwise the record, shift and
     * direction are serialised into the LOCATION_DETAIL extra as a JSON string.
     */
    private val shiftsShowLocationHandle: (SchedulingAttendanceShiftsModel, Boolean) -> Unit =
        { shiftsModel: SchedulingAttendanceShiftsModel, isGoToWork: Boolean ->
            (if (shiftsModel.isTodayShifts) todayAtdModel else yesterdayAtdModel)?.run {

                val jsonObject =
                    SchedulingAttendanceLocationDetailModel(this, shiftsModel, isGoToWork)
                        .toJSONObject()

                val intent = Intent(this@SchedulingAttendanceActivity,
                    SchedulingAttendanceShowLocationActivity::class.java)
                intent.putExtra("LOCATION_DETAIL", jsonObject.toString())

                startActivity(intent)
            }
        }

    /**
     * A fresh path is created for each shot; if goCamera returns null, no camera is started and
     * the path is left set.
     */
    private val photographViewPhotographHandle: () -> Unit = handle@{
        photographFilePath = ExternalStorageHelper.createPhotoPath(this)
        val cameraIntent = PhotoHelper.goCamera(this, photographFilePath!!) ?: return@handle
        startActivityForResult(cameraIntent, REQUEST_CODE_ACTION_IMAGE_CAPTURE)
    }

    /**
     * This submit always needs at least one photo; the remark is passed on unchanged.
     */
    private val photographViewSubmitHandle: (remark: String, photoList: List<JSONObject>) -> Unit =
        { remark: String, photoList: List<JSONObject> ->
            if (photoList.isEmpty()) {
                Global.showMessage(LanguagesHelper.hintPhotoIsRequired)
            } else {
                clockInEvent(remark, photoList)
            }
        }

    private val fillInRemarkViewSubmitHandle: (remark: String) -> Unit = {
        fillInRemarkEvent(it)
    }

    //endregion

    //region base

    override fun onCreate(savedInstanceState: Bundle?) {
        // The views must be found before the init methods bind handlers to them, and loadAtdData
        // runs last so the callbacks are already wired.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scheduling_attendance)
        initInjectViews()

        initEnterData()
        initHeaderView()
        initListView()
        initPhotographView()
        initFillInRemarkView()

        loadAtdData()
    }

    private fun initInjectViews() {
        headerView = findViewById<View>(R.id.header_view) as? SchedulingAttendanceHeaderView
        listView = findViewById<View>(R.id.list_view) as? ListView
        photographView = findViewById<View>(R.id.photograph_view) as? WorkAttendancePhotographView
        fillInRemarkView = findViewById<View>(R.id.fill_in_remark_view) as? SchedulingAttendanceFillInRemarkView
    }

    private fun initEnterData() {
        // Guard for a missing launch intent; the title default then stands.
        if (intent == null) return
        enterTitle = intent.getStringExtra(INTENT_EXTRA_ENTER_TITLE) ?: enterTitle
    }

    private fun initHeaderView() {
        headerView?.bindBack(headerViewBackHandle)
        headerView?.bindRight(headerViewRightHandle)
        headerView?.bindLocation(headerViewLocationHandle)
        headerView?.bindQuick(headerViewQuickHandle)
        headerView?.setTitle(enterTitle)
    }

    private fun initListView() {
    }

    private fun initPhotographView() {
        photographView?.let {
            it.bindPhotograph(photographViewPhotographHandle)
            it.bindSubmit(photographViewSubmitHandle)
        }
    }

    private fun initFillInRemarkView() {
        fillInRemarkView?.bindSubmit(fillInRemarkViewSubmitHandle)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled capture changes nothing, so the view keeps its earlier photos.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_CODE_ACTION_IMAGE_CAPTURE -> {
                // The path is wrapped as a locPath entry, the same key uploadPhotos later reads to
                // find the file.
                val imagePath = photographFilePath?.absolutePath ?: return
                if (imagePath.isEmpty()) return

                val jsonObject = JSONObject("{\"locPath\": \"$imagePath\"}")
                photographView?.setPhoto(jsonObject)
            }
        }
    }

    override fun onDestroy() {
        // Stops the five-minute task so it no longer posts location requests after the screen is
        // gone.
        locationTimer?.cancel()
        locationTimer = null
        super.onDestroy()
    }

    //endregion

    //region business

    private fun loadAtdData() {
        // Asks for the current day by year, month and day; the server answers with records that
        // are split into today and yesterday below.
        val url = UrlHelper.getSchedulingAttendanceAtdDataUrl()
        val parameters = LinkedHashMap<String, Any>()

        val currentDate = Date()
        parameters["year"] = currentDate.dateYear()
        parameters["month"] = currentDate.dateMonth()
        parameters["day"] = currentDate.dateDay()

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { isSuccessful, responseObject ->
            waitDialog.dismiss()

            // On failure the message is shown and the old list and records stay in place.
            if (!isSuccessful || !responseObject.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintFailureToAttendanceDataOfLoad)
                return@requestOfBgThreadPost
            }
            val responseDataJSONArray = responseObject.parseJSONArray("data")

            responseDataJSONArray.toJSONList()
                .forEach {
                    val atdModel = SchedulingAttendanceAtdModel(it)
                    if (atdModel.isToday) {
                        todayAtdModel = atdModel
                        return@forEach
                    }
                    yesterdayAtdModel = atdModel
                }

            // Yesterday's shifts are listed before today's.
            val shiftsList: MutableList<SchedulingAttendanceShiftsModel> = mutableListOf()
            yesterdayAtdModel?.let { shiftsList.addAll(it.shiftsList) }
            todayAtdModel?.let { shiftsList.addAll(it.shiftsList) }

            refreshListView(shiftsList)

            // Runs after every successful load, including the reloads after clock-in and remark
            // submits; timerRefreshLocation cancels any earlier timer, so only one runs.
            timerRefreshLocation()
        }
    }

    /**
     * The first call creates the adapter and binds the three row callbacks; later calls only swap
     * its model list, so the callbacks are bound once.
     */
    private fun refreshListView(modelList: MutableList<SchedulingAttendanceShiftsModel>) {
        if (listAdapter == null) {
            listAdapter = SchedulingAttendanceListAdapter(this, modelList)
            listAdapter?.let {
                it.bindClockIn(shiftsClockInHandle)
                it.bindFillInRemark(shiftsFillInRemarkHandle)
                it.bindShowLocation(shiftsShowLocationHandle)
            }
            listView?.adapter = listAdapter!!
        } else {
            listAdapter?.setModelList(modelList)
        }
    }

    private fun timerRefreshLocation() {
        // TimerTask.run executes on the Timer's own thread, so it only posts a message; this
        // callback then runs startLocation on the looper of the thread that called
        // timerRefreshLocation.
        val handler = Handler(object : Handler.Callback {
            override fun handleMessage(msg: Message?): Boolean {
                startLocation()
                return true
            }
        })
        // Only one refresh timer may run at a time
        locationTimer?.cancel()
        locationTimer = Timer()
        // A delay of 0 requests a location at once, then again every 300000 ms.
        locationTimer?.schedule(
            object : TimerTask() {
                override fun run() {
                    // The callback ignores the message code, so any value triggers a location
                    // request.
                    handler.sendEmptyMessage(1000)
                }
            },
            0,
            5 * 60 * 1000
        )
    }

    /**
     * The helper and its response binding are created once and reused; a null fix is ignored, and
     * each fix recalculates both records' offset distance, which later decides isInRange and the
     * sent distance.
     */
    private fun startLocation() {
        if (locationHelper == null) {
            locationHelper = LocationHelper(this)
            locationHelper?.bindResponse {
                if (it == null) return@bindResponse

                yesterdayAtdModel?.calculateOffsetDistance(it)
                todayAtdModel?.calculateOffsetDistance(it)
                headerView?.setLocation(it.parseString("location"))
            }
        }
        locationHelper?.startLocation()
    }

    /**
     * Builds the warning hint before the photo is taken. For example, with sinWorkTime 09:00 and a
     * clock-in at 09:05:30, the 330000 ms difference is past the one-minute grace and gives 5 late
     * minutes. Yesterday's shift times are moved back one day before comparing.
     */
    private fun showPhotographView() {
        val shiftsModel = clockInShiftsModel ?: return

        photographView?.visibility = View.VISIBLE

        // 管理工时
        val currentTimestamp = Date()
        var hintString = ""
        if (isGoToWorkClockIn) {
            val clockInTimestamp =
                shiftsModel.sinWorkTime.toDateOfHMFormat()
                    ?.let { if (shiftsModel.isTodayShifts) it else it.yesterdayAtThisMoment() }

            if (clockInTimestamp != null && currentTimestamp.time > clockInTimestamp.time + 60000) {
                val lateMill = currentTimestamp.time - clockInTimestamp.time
                val lateMinutes = lateMill / 60000
                hintString = LanguagesHelper.uiWorkAttendanceLateMessage(lateMinutes.toString())
            }
        } else {
            var clockOutTimestamp =
                shiftsModel.soutWorkTime.toDateOfHMFormat()
            // Only today's shifts that end the next day move the end forward a day. Leaving at
            // 17:59:30 for an 18:00 end is 30000 ms, which divides to 0, and max raises it to 1
            // minute.
            if (shiftsModel.isEndTimeNextDay && shiftsModel.isTodayShifts) {
                clockOutTimestamp = clockOutTimestamp?.tomorrowAtThisMoment()
            }
            if (clockOutTimestamp != null && currentTimestamp.time < clockOutTimestamp.time) {
                val earlyLeaveMill = clockOutTimestamp.time - currentTimestamp.time
                val earlyLeaveMinutes = max(1, earlyLeaveMill / 60000)
                hintString =
                    LanguagesHelper.uiWorkAttendanceLeaveEarlyMessage(earlyLeaveMinutes.toString())
            }
        }

        // 不在考勤范围
        val atdModel = if (shiftsModel.isTodayShifts) todayAtdModel else yesterdayAtdModel
        // The out-of-range text is appended, so one hint can hold both a lateness and a range
        // warning.
        if (atdModel != null && !atdModel.isInRange) {
            hintString += LanguagesHelper.uiWorkAttendanceNotAttendanceRange
        }

        photographView?.setHint(hintString)
    }

    /**
     * Chooses how a clock-in proceeds, in order: no location gives a message; havePictures 1 needs
     * a photo; havePictures 2 submits at once, even if out of range or late; otherwise being out
     * of range or late or early needs a photo, and anything else submits directly.
     */
    private fun clockInHandle(
        shiftsModel: SchedulingAttendanceShiftsModel,
        isGoToWork: Boolean
    ) {
        val currentShiftsModel = clockInShiftsModel
        if (currentShiftsModel == null || shiftsModel.shiftsId != currentShiftsModel.shiftsId
            || isGoToWork != isGoToWorkClockIn) {
            photographView?.resetData()
        }

        val atdModel = if (shiftsModel.isTodayShifts) todayAtdModel else yesterdayAtdModel
        // Returning here leaves the previous selection, although the photograph view may already
        // have been reset.
        if (atdModel == null) return

        clockInShiftsModel = shiftsModel
        isGoToWorkClockIn = isGoToWork

        // 未定位手机
        if (atdModel.currentGeoInfo == null) {
            Global.showMessage(LanguagesHelper.hintNotGetTheLocation)
            return
        }

        // 必须拍照打卡
        if (atdModel.havePictures == 1) {
            showPhotographView()
            return
        }

        // 不必须拍照打卡
        if (atdModel.havePictures == 2) {
            clockInEvent()
            return
        }

        // 不在考勤范围
        if (!atdModel.isInRange) {
            showPhotographView()
            return
        }

        // 管理工时
        val currentTimestamp = Date()
        // The same one-minute grace and next-day rules as showPhotographView, so the photo step
        // appears exactly when that method would build a lateness or early-leave hint.
        val hasManagement = if (isGoToWork) {
            val clockInTimestamp =
                shiftsModel.sinWorkTime.toDateOfHMFormat()
                    ?.let { if (shiftsModel.isTodayShifts) it else it.yesterdayAtThisMoment() }
            clockInTimestamp != null && currentTimestamp.time > clockInTimestamp.time + 60000
        } else {
            var clockOutTimestamp =
                shiftsModel.soutWorkTime.toDateOfHMFormat()
            if (shiftsModel.isEndTimeNextDay && shiftsModel.isTodayShifts) {
                clockOutTimestamp = clockOutTimestamp?.tomorrowAtThisMoment()
            }
            clockOutTimestamp != null && currentTimestamp.time < clockOutTimestamp.time
        }

        if (hasManagement) {
            showPhotographView()
            return
        }

        clockInEvent()
    }

    /**
     * Works in two passes: photos not yet uploaded are sent first, then the method re-enters with
     * the upload results. Both defaults null mean a direct clock-in without remark or photo.
     */
    private fun clockInEvent(
        remark: String? = null,
        photoList: List<JSONObject>? = null
    ) {
        val shiftsModel = clockInShiftsModel ?: return
        val atdModel = (if (shiftsModel.isTodayShifts) todayAtdModel else yesterdayAtdModel) ?: return
        val currentGeoInfo = atdModel.currentGeoInfo ?: return

        // Only the first entry is tested; upload results always carry an id key, which stops the
        // second pass from uploading again.
        if (photoList != null && photoList.isNotEmpty() && !photoList[0].has("id")) {
            uploadPhotos(photoList) { clockInEvent(remark, it) }
            return
        }

        val url = UrlHelper.getSchedulingAttendanceSaveMobileAtdScheduleInfo()
        val parameters = LinkedHashMap<String, Any>()
        parameters["atdScheduleGroupId"] = atdModel.id
        parameters["atdScheduleDate"] = atdModel.date.toStringOfYMDPattern()
        parameters["timeSetId"] = shiftsModel.shiftsId
        parameters["isSin"] = isGoToWorkClockIn
        parameters["distance"] = atdModel.offsetDistance.toInt()
        // Type 1 marks an in-range clock-in and 3 an out-of-range one.
        parameters["atdType"] = if (atdModel.isInRange) 1 else 3
        // The location entries are merged in last, so a key that repeats an earlier parameter name
        // replaces it.
        currentGeoInfo.toMap().forEach { (key, value) -> parameters[key] = value }
        remark.takeIf { !it.isNullOrEmpty() }?.let { parameters["remark"] = it }
        if (photoList != null && photoList.isNotEmpty()) {
            // Failed uploads carry an empty id and are dropped; with three photos and one failure,
            // two are sent. If all fail, nothing is submitted.
            val uploadedPhotos = photoList.filter { it.parseString("id").isNotEmpty() }
            if (uploadedPhotos.isEmpty()) {
                Global.showMessage(LanguagesHelper.errorClockInFailure)
                return
            }
            parameters["photo"] = uploadedPhotos.toString()
        }

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { success, data ->
            waitDialog.dismiss()
            if (success && data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintClockInSuccess)
                // On success the photo panel is hidden and cleared, and the reload refreshes the
                // list and restarts the location timer.
                photographView?.visibility = View.GONE
                photographView?.resetData()
                loadAtdData()
                return@requestOfBgThreadPost
            }
            Global.showMessage(LanguagesHelper.errorClockInFailure)
        }
    }

    /**
     * Reports one result per input photo and calls response once, when the result count reaches
     * the input count. Results arrive in completion order, not input order; a missing file or a
     * failed upload yields an entry with an empty id.
     */
    fun uploadPhotos(photoList: List<JSONObject>, response: (List<JSONObject>) -> Unit) {
        val waitDialog = WaitDialog.showProgressDialog(this, LanguagesHelper.hintUpdating)
        val responseList = arrayListOf<JSONObject>()
        photoList.forEachIndexed { index, any ->
            val photoPath = any.parseString("locPath")
            val file = File(photoPath)
            if (photoPath.isEmpty() || !file.exists()) {
                responseList.add(JSONObject("{\"id\": \"\"}"))
                // If every file is missing, the callback fires inside this loop before any upload
                // starts.
                if (photoList.size == responseList.size) {
                    waitDialog.dismiss()
                    response(responseList)
                }
                return@forEachIndexed
            }
            HttpRequestHelper.uploadImage(this, photoPath) { success, data ->
                if (!success || !data.parseBoolean("success")) {
                    responseList.add(JSONObject("{\"id\": \"\"}"))
                } else {
                    val orgName = data.parseString("orgName")
                    val serverFile = data.parseString("serverFile")
                    if (orgName.isEmpty() || serverFile.isEmpty()) {
                        responseList.add(JSONObject("{\"id\": \"\"}"))
                    } else {
                        val accountID = LoginHelper.accountModel.id
                        // The id is built from the account id, the current milliseconds and the
                        // photo's index, so photos from one batch get different ids.
                        val key = "${accountID}-${Date().time}-${index}"
                        val item = JSONObject()
                            .put("id", key)
                            .put("name", serverFile)
                            .put("orgName", orgName)
                        responseList.add(item)
                    }
                }
                if (photoList.size == responseList.size) {
                    waitDialog.dismiss()
                    response(responseList)
                }
            }
        }
    }

    /**
     * Identifies the shift with the same four keys as clockInEvent and sends the remark as given,
     * even when it is empty; on success it hides and clears the remark view and reloads.
     */
    private fun fillInRemarkEvent(remark: String) {
        val shiftsModel = clockInShiftsModel ?: return
        val atdModel = (if (shiftsModel.isTodayShifts) todayAtdModel else yesterdayAtdModel) ?: return

        val url = UrlHelper.getSchedulingAttendanceUpdateAtdScheduleRemark()
        val parameters = LinkedHashMap<String, Any>()
        parameters["atdScheduleGroupId"] = atdModel.id
        parameters["atdScheduleDate"] = atdModel.date.toStringOfYMDPattern()
        parameters["timeSetId"] = shiftsModel.shiftsId
        parameters["isSin"] = isGoToWorkClockIn
        parameters["remark"] = remark

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { success, data ->
            waitDialog.dismiss()
            if (success && data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintSubmitSuccess)
                fillInRemarkView?.visibility = View.GONE
                fillInRemarkView?.resetData()
                loadAtdData()
                return@requestOfBgThreadPost
            }
            Global.showMessage(LanguagesHelper.errorSubmitFailure)
        }
    }

    //endregion
}
