/*
 * Runs a staff attendance clock-in screen with two tabs, one for clocking in and one for monthly
 * statistics. onCreate binds handlers on the views and then loads the clock-in configuration; each
 * successful load rebuilds clockInModel and restarts a five-minute timer that refreshes the
 * location. A tap on a clock-in node goes through clockInHandle, which either submits straight
 * away or opens the photograph view. The photo path then runs through the camera result,
 * uploadPhotos and clockInEvent, which posts the record and reloads the configuration.
 * tempNodeModel carries the chosen node from clockInHandle to the later submit steps.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfHMFormat
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.extents.toStringOfYMDPattern
import com.talvidor.crmv.extents.dateHour
import com.talvidor.crmv.extents.dateMinute
import com.talvidor.crmv.extents.dateMonth
import com.talvidor.crmv.extents.dateYear
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LocationHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.WorkAttendanceClockInModel
import com.talvidor.crmv.viewModels.WorkAttendanceClockInNodeModel
import com.talvidor.crmv.viewModels.WorkAttendanceNormalHeaderModel
import com.talvidor.crmv.viewModels.WorkAttendanceStatisticsModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.WorkAttendanceClockInOperationItemView
import com.talvidor.crmv.views.WorkAttendanceClockInView
import com.talvidor.crmv.views.WorkAttendancePhotographView
import com.talvidor.crmv.views.WorkAttendanceStatisticsView
import com.talvidor.crmv.views.WorkAttendanceTabBarView
import com.talvidor.crmv.widget.WaitDialog
import java.io.File
import java.util.Date
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

/**
 * 员工考勤打卡
 */
class WorkAttendanceActivity : Activity() {

    /**
     * initInjectViews fills these with safe casts, so each view stays null if the layout lacks the
     * id or the view has another type; every use goes through ?. for that reason.
     */
    private var titleView: CustomTitleView? = null
    private var tabBarView: WorkAttendanceTabBarView? = null
    private var clockInView: WorkAttendanceClockInView? = null
    private var statisticsView: WorkAttendanceStatisticsView? = null
    private var photographView: WorkAttendancePhotographView? = null

    // 页面传参，顶部标题，为空时使用默认标题
    private var enterTitle = ""

    /**
     * Created on the first startLocation call and reused afterwards, so its response callback is
     * bound only once.
     */
    private var locationHelper: LocationHelper? = null
    /**
     * Replaced on every successful configuration load and cancelled in onDestroy.
     */
    private var locationTimer: Timer? = null
    /**
     * Stays null until the first successful load, and clockInHandle and clockInEvent return early
     * while it is null. Each location fix updates it through calculateOffsetDistance.
     */
    private var clockInModel: WorkAttendanceClockInModel? = null

    // 拍照的图片地址
    private var photographFilePath: File? = null

    // 临时打卡信息
    private var tempNodeModel: WorkAttendanceClockInNodeModel? = null

    /**
     * initInjectViews must run first because the later init steps bind handlers on the views it
     * finds. initEnterData must run before initTitleView, because the title depends on enterTitle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_work_attendance)

        initInjectViews()
        initEnterData()
        initTitleView()
        initTabBarView()
        initClockInView()
        initStatisticsView()
        initPhotographView()

        // The first network load starts only after every handler is bound.
        loadClockInData()
    }

    override fun onDestroy() {
        // Cancelling the timer stops its task from posting location refreshes after the screen is
        // gone.
        locationTimer?.cancel()
        locationTimer = null
        super.onDestroy()
    }

    private fun initInjectViews() {
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        tabBarView = findViewById<View>(R.id.tab_bar_view) as? WorkAttendanceTabBarView
        clockInView = findViewById<View>(R.id.clock_in_view) as? WorkAttendanceClockInView
        statisticsView = findViewById<View>(R.id.statistics_view) as? WorkAttendanceStatisticsView
        photographView = findViewById<View>(R.id.photograph_view) as? WorkAttendancePhotographView
    }

    private fun initEnterData() {
        if (intent == null) {
            return
        }

        enterTitle = intent.getStringExtra(INTENT_EXTRA_ENTER_TITLE) ?: ""
    }

    private fun initTitleView() {
        // A missing or empty extra falls back to the default localized title.
        titleView?.setTitle(if (enterTitle.isEmpty()) LanguagesHelper.uiWorkAttendanceTitle else enterTitle)
        titleView?.bindBack(titleViewBackHandle)
    }

    private val titleViewBackHandle: () -> Unit = {
        onBackPressed()
    }

    private fun initTabBarView() {
        tabBarView?.bindTabBarSwitch(tabBarViewTabBarSwitchHandle)
    }

    /**
     * Index 0 shows the clock-in view and any other index shows statistics. Statistics are fetched
     * only when the view reports isRefreshItems as true.
     */
    private val tabBarViewTabBarSwitchHandle: (Int) -> Unit = { index ->
        if (index == 0) {
            clockInView?.visibility = View.VISIBLE
            statisticsView?.visibility = View.GONE
        } else {
            clockInView?.visibility = View.GONE
            statisticsView?.visibility = View.VISIBLE

            if (statisticsView?.isRefreshItems == true) {
                loadStatisticsData()
            }
        }
    }

    private fun initClockInView() {
        // Both a fresh clock-in and an update of an existing one share clockInHandle and its photo
        // rules.
        clockInView?.bindClockIn { nodeModel ->
            clockInHandle(nodeModel)
        }
        clockInView?.bindRefreshLocation(clockInViewRefreshLocationHandle)
        clockInView?.bindShowLocation(clockInViewShowLocationHandle)
        clockInView?.bindSupplementClockIn(clockInViewSupplementClockInHandle)
        clockInView?.bindUpdateClockIn { nodeModel ->
            clockInHandle(nodeModel)
        }
    }

    /**
     * Triggers a fix immediately instead of waiting for the next timer tick.
     */
    private val clockInViewRefreshLocationHandle: () -> Unit = {
        startLocation()
        Global.showMessage(LanguagesHelper.hintPositioning)
    }

    private val clockInViewShowLocationHandle: () -> Unit = {
        val intent = Intent(this, BaiduMapActivity::class.java)
        intent.putExtra("ENTER_WORK_TYPE", 5)
        intent.putExtra("GEO_INFO", clockInModel?.currentGeoInfo?.toString())
        intent.putExtra("ATD_LOCUS", clockInModel?.atdLocus?.toJSONArray().toString())
        intent.putExtra("ATD_OFFSET_DISTANCE", clockInModel?.offsetDistance)
        startActivity(intent)
    }

    /**
     * The form receives a JSON string with the node's workTime and its index as "time". A
     * RESULT_OK return is handled in onActivityResult, which reloads the nodes.
     */
    private val clockInViewSupplementClockInHandle: (WorkAttendanceClockInNodeModel) -> Unit = { nodeModel ->
        val intent = Intent(this, WorkAttendanceOperationFormActivity::class.java)
        intent.putExtra("SUPPLEMENT_NODES", "{\"workTime\":\"${nodeModel.workTime}\",\"time\":\"${nodeModel.index}\"}")
        startActivityForResult(intent, REQUEST_CODE_SUPPLEMENT_SUCCESS)
    }

    private fun initStatisticsView() {
        statisticsView?.bindEnterCalendar(statisticsViewEnterCalendarHandle)
    }

    /**
     * A null date is passed as an empty string.
     */
    private val statisticsViewEnterCalendarHandle: (Date?) -> Unit = { date ->
        val intent = Intent(this, WorkAttendanceCalendarActivity::class.java)
        intent.putExtra("SELECT_DATE", date?.toStringOfDefaultPattern() ?: "")
        startActivity(intent)
    }

    private fun initPhotographView() {
        photographView?.bindPhotograph(photographViewPhotographHandle)
        photographView?.bindSubmit(photographViewSubmitHandle)
    }

    /**
     * The file is stored before the camera starts so onActivityResult can read its path. If
     * goCamera returns null, no activity is launched.
     */
    private val photographViewPhotographHandle: () -> Unit = {
        val file = ExternalStorageHelper.createPhotoPath(this)
        photographFilePath = file

        val intent = PhotoHelper.goCamera(this, file)
        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE_ACTION_IMAGE_CAPTURE)
        }
    }

    /**
     * A photo is mandatory on this path. clockInEvent reads tempNodeModel itself; the local copy
     * only guards against submitting with no node chosen.
     */
    private val photographViewSubmitHandle: (remark: String, photoList: List<JSONObject>) -> Unit = { remark, photoList ->
        val nodeModel = tempNodeModel
        if (photoList.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintPhotoIsRequired)
        } else {
            if (nodeModel != null) {
                clockInEvent(remark, photoList)
            }
        }
    }

    /**
     * Any result other than RESULT_OK is ignored, so a cancelled camera leaves the photograph view
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            REQUEST_CODE_ACTION_IMAGE_CAPTURE -> {
                val path = photographFilePath?.absolutePath
                if (!path.isNullOrEmpty()) {
                    // The item carries only locPath and no id, and that missing id makes
                    // clockInEvent upload it before submitting.
                    val photoItem = JSONObject("{\"locPath\":\"${path}\"}")
                    photographView?.setPhoto(photoItem)
                }
            }
            REQUEST_CODE_SUPPLEMENT_SUCCESS -> {
                Global.showMessage(LanguagesHelper.hintSupplementSuccess)
                // Reloads the nodes so the supplemented record shows up.
                loadClockInData()
            }
        }
    }

    private fun loadClockInData() {
        // The dialog is dismissed first in the callback, on both success and failure.
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getWorkAtdSendMobileAtdInfoUrl(), null)  { isSuccess, response ->
            dialog.dismiss()
            if (!isSuccess) {
                Global.showMessage(LanguagesHelper.errorLoadClockInConfigureDataFailure)
                return@requestOfBgThreadPost
            }

            // 配置打卡参数信息
            clockInModel = WorkAttendanceClockInModel(response)

            // The two header models differ only in their last flag: false for the clock-in view
            // and true for the statistics view.
            var headerModel = WorkAttendanceNormalHeaderModel(
                LoginHelper.accountModel.name,
                clockInModel!!.name,
                Date().toStringOfYMDPattern(),
                false,
            )
            clockInView?.setHeaderModel(headerModel)
            headerModel = WorkAttendanceNormalHeaderModel(
                LoginHelper.accountModel.name,
                clockInModel!!.name,
                Date().toStringOfYMDPattern(),
                true,
            )
            statisticsView?.setHeaderModel(headerModel)
            clockInView?.setNodeModelList(clockInModel!!.getClockInNodes().toMutableList())

            // 配置定位和实时刷新定位
            timerRefreshLocation()
        }
    }

    private fun timerRefreshLocation() {
        // This Handler is bound to the looper of the creating thread, so the Timer's background
        // thread hands each tick back to that thread before startLocation runs. The message value
        // is ignored.
        val handler = Handler { message ->
            startLocation()
            true
        }
        // 重新加载时停止之前的定时器，避免重复刷新定位
        locationTimer?.cancel()
        locationTimer = Timer()
        // A first delay of 0 fetches a location at once, then again every 1000*60*5 = 300000 ms,
        // which is five minutes.
        locationTimer?.schedule(object : TimerTask() {
            override fun run() {
                handler.sendEmptyMessage(0x3E8)
            }
        }, 0, 1000 * 60 * 5)
    }

    private fun startLocation() {
        if (locationHelper == null) {
            locationHelper = LocationHelper(this)
            locationHelper?.bindResponse { geoInfo ->
                if (geoInfo == null) {
                    return@bindResponse
                }
                // The offset is updated before isInRange is read below.
                clockInModel?.calculateOffsetDistance(geoInfo)
                val clockInModel = clockInModel

                if (clockInModel != null) {
                    // The label has three possible prefixes. In range gives the entered-range
                    // text; out of range with out-work allowed gives the go-out text; otherwise it
                    // gives the not-in-range text. Each is followed by a full-width colon and the
                    // location string.
                    val locationInfo = WorkAttendanceClockInOperationItemView.LocationInfo(
                        if (clockInModel.isInRange) (LanguagesHelper.uiWorkAttendanceEnteredAttendanceRange + "：" + geoInfo.parseString("location")) else (if (clockInModel.ifAllowOutWorker) (LanguagesHelper.uiWorkAttendanceGoOutToWorkClockIn + "：" + geoInfo.parseString("location")) else (LanguagesHelper.uiWorkAttendanceNotAttendanceRange + "：" + geoInfo.parseString("location"))),
                        clockInModel.isInRange,
                        clockInModel.ifAllowOutWorker
                    )
                    clockInView?.setLocationInfo(locationInfo)
                }
            }
        }
        locationHelper?.startLocation()
    }

    private fun loadStatisticsData() {
        val dialog = WaitDialog.showProgressDialog(this, "")
        val currentDate = Date()
        // Statistics always cover the current year and month.
        val arguments = mapOf(
            "year" to currentDate.dateYear(),
            "month" to currentDate.dateMonth(),
        )
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getWorkAtdEmpAtdStatisticsDataUrl(), arguments)  { isSuccess, response ->
            dialog.dismiss()
            // Covers a transport failure as well as a reply with success false, and prefers the
            // server's msg over the generic error.
            if (!isSuccess || !response.parseBoolean("success")) {
                val msg = response.parseString("msg")
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorLoadStatisticsDataFailure else msg)
                return@requestOfBgThreadPost
            }

            val model = WorkAttendanceStatisticsModel(response.parseJSONObject("data"))
            statisticsView?.setModel(model)
        }
    }

    private fun showPhotographView(nodeModel: WorkAttendanceClockInNodeModel) {
        photographView?.visibility = View.VISIBLE

        val currentDate = Date()
        var hint = ""
        val workDate = nodeModel.workTime.toDateOfHMFormat()

        if (workDate != null) {
            // Indexes 1, 3 and 5 are checked for lateness and indexes 2, 4 and 6 for leaving
            // early, using hour and minute only, so seconds are ignored. For example, workTime
            // 09:50 on index 1 at 10:05 gives (10-9)*60+(5-50) = 15 minutes late.
            if ((listOf(1, 3, 5).contains(nodeModel.index)) && (currentDate.dateHour() > workDate.dateHour() || (currentDate.dateHour() == workDate.dateHour() && currentDate.dateMinute() > workDate.dateMinute()))) {
                val time = (currentDate.dateHour() - workDate.dateHour()) * 60 + (currentDate.dateMinute() - workDate.dateMinute())
                hint = LanguagesHelper.uiWorkAttendanceLateMessage(time.toString())
            } else if ((listOf(2, 4, 6).contains(nodeModel.index)) && (currentDate.dateHour() < workDate.dateHour() || (currentDate.dateHour() == workDate.dateHour() && currentDate.dateMinute() < workDate.dateMinute()))) {
                val time = (workDate.dateHour() - currentDate.dateHour()) * 60 + (workDate.dateMinute() - currentDate.dateMinute())
                hint = LanguagesHelper.uiWorkAttendanceLeaveEarlyMessage(time.toString())
            }
        }

        // The out-of-range text is appended after any late or early text, not used in its place.
        if (clockInModel != null && (!clockInModel!!.isInRange)) {
            hint += LanguagesHelper.uiWorkAttendanceNotAttendanceRange
        }

        if (hint.isEmpty()) {
            hint = LanguagesHelper.uiWorkAttendanceNormalPunchCard
        }
        photographView?.setHint(hint)
    }

    /**
     * Needs a loaded model and at least one location fix. tempNodeModel is set before any branch,
     * so the later photo submit uses this node.
     */
    private fun clockInHandle(nodeModel: WorkAttendanceClockInNodeModel) {
        val clockInModel = clockInModel ?: return
        if (clockInModel.currentGeoInfo == null) {
            Global.showMessage(LanguagesHelper.hintNotGetTheLocation)
            return
        }
        tempNodeModel = nodeModel

        // The checks run in this order. havePictures 1 or an inactive node always needs a photo.
        // havePictures 2 submits without a photo even out of range. Otherwise an out-of-range
        // position, or being late or early, needs a photo.
        if (clockInModel.havePictures == 1 || !nodeModel.isActivated) {
            showPhotographView(nodeModel)
        } else if (clockInModel.havePictures == 2) {
            clockInEvent(null, null)
        } else if (!clockInModel.isInRange) {
            showPhotographView(nodeModel)
        } else {
            val currentDate = Date()
            val workDate = nodeModel.workTime.toDateOfHMFormat()
            // 迟到或早退时需要拍照打卡
            val isLate = workDate != null && listOf(1, 3, 5).contains(nodeModel.index) && (currentDate.dateHour() > workDate.dateHour() || (currentDate.dateHour() == workDate.dateHour() && currentDate.dateMinute() > workDate.dateMinute()))
            val isLeaveEarly = workDate != null && listOf(2, 4, 6).contains(nodeModel.index) && (currentDate.dateHour() < workDate.dateHour() || (currentDate.dateHour() == workDate.dateHour() && currentDate.dateMinute() < workDate.dateMinute()))
            if (isLate || isLeaveEarly) {
                showPhotographView(nodeModel)
            } else {
                clockInEvent(null, null)
            }
        }
    }

    /**
     * The method is re-entered after the upload, so every guard is checked again against the
     * current state.
     */
    private fun clockInEvent(remark: String?, photoList: List<JSONObject>?) {
        val clockInModel = clockInModel ?: return
        val geoInfo = clockInModel.currentGeoInfo ?: return
        val nodeModel = tempNodeModel ?: return

        // 照片尚未上传时先上传，上传完成后再提交打卡
        if (photoList != null && photoList.isNotEmpty() && !photoList[0].has("id")) {
            uploadPhotos(photoList) { uploadedPhotos ->
                clockInEvent(remark, uploadedPhotos)
            }
            return
        }

        // LinkedHashMap keeps the arguments in insertion order.
        val arguments = LinkedHashMap<String, Any>()
        arguments["atdModelId"] = clockInModel.id
        arguments["time"] = nodeModel.index
        // toInt truncates toward zero, so 123.9 metres is sent as 123.
        arguments["distance"] = clockInModel.offsetDistance.toInt()
        // atdType is 1 inside the range and 3 outside it.
        arguments["atdType"] = if (clockInModel.isInRange) 1 else 3
        // Geo keys are copied after the fixed keys, so a geo key with the same name overwrites the
        // value above.
        for ((key, value) in geoInfo.toMap()) {
            arguments[key] = value
        }
        if (!remark.isNullOrEmpty()) {
            arguments["remark"] = remark
        }
        if (photoList != null && photoList.isNotEmpty()) {
            // Failed uploads carry an empty id and are dropped here. If every upload failed,
            // nothing is posted and an error is shown.
            val uploadedPhotos = photoList.filter { it.parseString("id").isNotEmpty() }
            if (uploadedPhotos.isEmpty()) {
                Global.showMessage(LanguagesHelper.errorClockInFailure)
                return
            }
            arguments["photo"] = uploadedPhotos.toString()
        }

        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getWorkAtdSaveMobileAtdInfoUrl(), arguments)  { isSuccess, response ->
            dialog.dismiss()
            // On success, the photograph view is hidden and reset, then the reload refreshes the
            // nodes and restarts the location timer.
            if (isSuccess && response.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintClockInSuccess)
                photographView?.visibility = View.GONE
                photographView?.resetData()
                loadClockInData()
            } else {
                Global.showMessage(LanguagesHelper.errorClockInFailure)
            }
        }
    }

    /**
     * Each photo is uploaded on its own, and one result object is added per photo, successful or
     * not. The callback fires once, when the result count reaches photoList.size. Results are
     * added in completion order, so their order can differ from the input order; index in the
     * generated id keeps the input position.
     */
    fun uploadPhotos(photoList: List<JSONObject>, response: (List<JSONObject>) -> Unit) {
        val dialog = WaitDialog.showProgressDialog(this, LanguagesHelper.hintUpdating)
        val resultPhotos = ArrayList<JSONObject>()

        photoList.forEachIndexed { index, photo ->
            val path = photo.parseString("locPath")
            val file = File(path)
            if (path.isNotEmpty() && file.exists()) {
                HttpRequestHelper.uploadImage(this, path) { isSuccess, data ->
                    if (isSuccess && data.parseBoolean("success")) {
                        val orgName = data.parseString("orgName")
                        val serverFile = data.parseString("serverFile")
                        if (orgName.isNotEmpty() && serverFile.isNotEmpty()) {
                            // The id has the form "<account id>-<current epoch millis>-<input
                            // index>".
                            val photoId = "${LoginHelper.accountModel.id}-${Date().time}-$index"
                            resultPhotos.add(JSONObject("{\"id\":\"$photoId\",\"name\":\"$serverFile\",\"orgName\":\"$orgName\"}"))
                        } else {
                            // An empty id marks a failure but still advances the count, so the
                            // callback can fire.
                            resultPhotos.add(JSONObject("{\"id\":\"\"}"))
                        }
                    } else {
                        resultPhotos.add(JSONObject("{\"id\":\"\"}"))
                    }
                    // 全部照片处理完成后回调
                    if (photoList.size == resultPhotos.size) {
                        dialog.dismiss()
                        response(resultPhotos)
                    }
                }
            } else {
                // A missing path or a nonexistent file counts as a failure at once, without a
                // network call.
                resultPhotos.add(JSONObject("{\"id\":\"\"}"))
                if (photoList.size == resultPhotos.size) {
                    dialog.dismiss()
                    response(resultPhotos)
                }
            }
        }
    }

    companion object {
        /**
         * The intent extra key that initEnterData reads for the title.
         */
        const val INTENT_EXTRA_ENTER_TITLE = "ENTER_TITLE"

        /**
         * These codes tell apart the camera result and the supplement form result in
         * onActivityResult.
         */
        const val REQUEST_CODE_ACTION_IMAGE_CAPTURE = 3001
        const val REQUEST_CODE_SUPPLEMENT_SUCCESS = 3002
    }

}
