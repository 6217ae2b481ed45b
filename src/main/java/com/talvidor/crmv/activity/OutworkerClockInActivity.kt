/*
 * Drives an outworker clock-in screen in two modes chosen by an intent extra. In mode 1 it stacks
 * a remark field, a photo field and a clock-in panel, starts locating the device, and asks the
 * server which clock-in comes next; pressing clock-in posts the location plus the field values
 * after a confirm dialog. Photos picked from camera or album come back through onActivityResult,
 * are uploaded in addFilesToField and handed to the photo field view. In mode 2 it lays out the
 * first and second records from the JSON passed in, with their own remark and photo fields.
 * fieldViewList, clockInView, photographFilePath and locationHelper carry state between the view
 * callbacks and the later network or activity results.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lzy.imagepicker.bean.ImageItem
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.dialogs.ActionSheetDialog
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LocationHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.OutworkerClockInClockInModel
import com.talvidor.crmv.viewModels.OutworkerClockInFieldModel
import com.talvidor.crmv.viewModels.OutworkerClockInViewDataModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.OutworkerClockInClockInView
import com.talvidor.crmv.views.OutworkerClockInFieldView
import com.talvidor.crmv.views.OutworkerClockInViewDataView
import com.talvidor.crmv.views.ShowBigPictureView
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import java.io.File
import org.json.JSONObject

/**
 * Every child view is built in code and added to contentLayout in call order, so the order of the
 * init calls in onCreate is the on-screen order.
 */
class OutworkerClockInActivity : Activity() {

    companion object {
        const val INTENT_EXTRA_ENTER_TITLE = "ENTER_TITLE" // 标题
        const val INTENT_EXTRA_VIEW_TYPE = "VIEW_TYPE" // 界面类型，1：去上班、回下班，2：查看去上班、回下班记录
        const val INTENT_EXTRA_ATD_DATA = "ATD_DATA" // 外勤签到数据

        /**
         * These codes tell onActivityResult which picker produced a result; each one is parsed
         * differently there.
         */
        const val REQUEST_CODE_ACTION_IMAGE_CAPTURE = 2012
        const val REQUEST_CODE_ACTION_GET_CONTENT = 2013
        const val REQUEST_CODE_ALBUM_MULTI_SELECT = 2014
    }

    private var titleView: CustomTitleView? = null // title view
    private var contentLayout: LinearLayout? = null // 内容布局
    private var showBigPictureView: ShowBigPictureView? = null // 显示大图片

    private var enterTitle: String = ""
    /**
     * Stays 1 when the extra is missing, so a bare launch opens the clock-in form.
     */
    private var viewType: Int = 1
    private var atdData: JSONObject? = null

    /**
     * Filled only in mode 1 by initFieldViews; clockInHandler and addFilesToField find fields in
     * it by model name, so the mode 2 field views are never in it.
     */
    internal val fieldViewList: MutableList<OutworkerClockInFieldView> = arrayListOf()
    internal var clockInView: OutworkerClockInClockInView? = null

    /**
     * Set just before the camera is launched and read back in onActivityResult, because the camera
     * result is handled without reading a path from the returned intent.
     */
    internal var photographFilePath: File? = null // 拍照文件路径
    /**
     * Created on the first refresh and reused, so the response binding is only registered once.
     */
    internal var locationHelper: LocationHelper? = null

    internal val titleViewBackHandle = { onBackPressed() }
    /**
     * Chooses the viewer by extension: "a/b.jpg" or "x.png" opens the in-page big picture overlay,
     * while "doc.pdf" is handed to another app with ACTION_VIEW.
     */
    private val fileViewHandler = { _: OutworkerClockInFieldModel, fileUri: String ->
        if (fileUri.endsWith(".png") || fileUri.endsWith(".jpg") || fileUri.endsWith("jpeg")) { // 图片
            showBigPictureView?.visibility = View.VISIBLE
            showBigPictureView?.setImage(fileUri)
        } else {
            val uri: Uri? = Uri.parse(fileUri)
            if(uri != null){
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }
        Unit
    }
    /**
     * The album request code depends on the SDK: from Android Q it uses
     * REQUEST_CODE_ACTION_GET_CONTENT, which reads a single URI, and below it uses
     * REQUEST_CODE_ALBUM_MULTI_SELECT, which reads a list of ImageItem.
     */
    private val fileAddHandler = { _: OutworkerClockInFieldModel ->
        val actionSheetDialog = ActionSheetDialog(this)
        actionSheetDialog.addAction(LanguagesHelper.sheetCamera) {
            // A new photo path is made for each camera launch and overwrites the previous one.
            this@OutworkerClockInActivity.photographFilePath = ExternalStorageHelper.createPhotoPath(this)
            PhotoHelper.goCamera(this, this@OutworkerClockInActivity.photographFilePath)?.also { startActivityForResult(it, REQUEST_CODE_ACTION_IMAGE_CAPTURE) }
        }
        actionSheetDialog.addAction(LanguagesHelper.sheetPhotoLibrary) {
            PhotoHelper.goAlbumOfMany(this, 4)?.also { intent ->
                val requestCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) REQUEST_CODE_ACTION_GET_CONTENT
                else REQUEST_CODE_ALBUM_MULTI_SELECT

                startActivityForResult(intent, requestCode)
            }
        }
        actionSheetDialog.show()
    }

    /**
     * Opens the attendance record list by passing the module and view ids to ListActivity2.
     */
    private var clockInRecordHandler: () -> Unit = {
        val intent = Intent(this@OutworkerClockInActivity, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", "atd_data")
        intent.putExtra("VIEW_ID", "AtdDataMList")
        startActivity(intent)
    }
    /**
     * Each call restarts location and shows the positioning hint; the geo result is pushed into
     * clockInView, so clockInView has to exist before the first call, which onCreate ensures by
     * calling initClockInView first.
     */
    private var refreshLocationHandler: () -> Unit = {
        if (locationHelper == null) {
            locationHelper = LocationHelper(this)
            locationHelper!!.isNeedReverseGeoCode = true
            locationHelper!!.bindResponse { geoInfo: JSONObject? ->
                if (geoInfo != null) clockInView?.setGeoInfo(geoInfo)
            }
        }
        locationHelper!!.startLocation()
        Global.showMessage(LanguagesHelper.hintPositioning)
    }
    /**
     * Only clock-in types 1 and 2 post; any other type, such as 3 after signing out, does nothing,
     * and a missing geoInfo stops with a hint before any dialog is shown.
     */
    private var clockInHandler: (OutworkerClockInClockInModel) -> Unit = { data ->
        if (data.clockInType != 1 && data.clockInType != 2) {
        } else {
            val geoInfo = data.geoInfo
            if (geoInfo == null) {
                Global.showMessage(LanguagesHelper.hintNotGetTheLocation)
            } else {
                val tipType = if (data.clockInType == 1) LanguagesHelper.uiOutworkerClockInGoToWorkClockIn else LanguagesHelper.uiOutworkerClockInGoOffWorkClockIn

                val alertDialog = AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind).setMsg(LanguagesHelper.remindCustomConfirmMessage(tipType))
                alertDialog.setNegativeButton(LanguagesHelper.remindCancel) {}
                alertDialog.setPositiveButton(LanguagesHelper.remindConfirm) {
                    // Type 1 and type 2 go to different endpoints and use "first" or "second"
                    // prefixed keys; type 2 also sends the record id so the server can complete
                    // that record.
                    val requestUrl = if (data.clockInType == 1) UrlHelper.getOutworkerClockInOfGoToWork() else UrlHelper.getOutworkerClockInOfGoOffWork()
                    val postData: MutableMap<String, Any?> = mutableMapOf()
                    when (data.clockInType) {
                        1 -> {
                            postData["firstLatitude"] = geoInfo.parseDouble("latitude")
                            postData["firstLongtitude"] = geoInfo.parseDouble("longtitude")
                            postData["firstLocation"] = geoInfo.parseString("location")

                            // Values are read from the field views by model name, so the photo
                            // list is sent as a JSON array string and a missing remark as "".
                            fieldViewList.forEach { item: OutworkerClockInFieldView ->
                                when (item.getModel()?.name) {
                                    "photo" -> postData["firstPhoto"] = item.getModel()?.valueJSONArray?.toJSONArray().toString()
                                    "remark" -> postData["firstRemark"] = item.getModel()?.valueText ?: ""
                                }
                            }
                        }
                        2 -> {
                            postData["id"] = data.atdDataId
                            postData["secondLatitude"] = geoInfo.parseDouble("latitude")
                            postData["secondLongtitude"] = geoInfo.parseDouble("longtitude")
                            postData["secondLocation"] = geoInfo.parseString("location")

                            fieldViewList.forEach { item: OutworkerClockInFieldView ->
                                when (item.getModel()?.name) {
                                    "photo" -> postData["secondPhoto"] = item.getModel()?.valueJSONArray?.toJSONArray().toString()
                                    "remark" -> postData["secondRemark"] = item.getModel()?.valueText ?: ""
                                }
                            }
                        }
                    }

                    // The wait dialog is dismissed in the callback whether the request succeeds or
                    // fails; on success the screen closes through the same back handler as the
                    // title bar, otherwise the server's "msg" is shown.
                    val dialog = WaitDialog.showProgressDialog(this, "")
                    HttpRequestHelper.requestOfBgThreadPost(requestUrl, postData) { isOk, result ->
                        dialog.dismiss()
                        if (isOk && result.parseBoolean("success")) {
                            Global.showMessage(LanguagesHelper.hintClockInSuccess)
                            titleViewBackHandle()
                        } else Global.showMessage(result.parseString("msg"))
                    }
                }
                alertDialog.show()
            }
        }
    }

    /**
     * Views are looked up first so that contentLayout exists before anything is added, and the
     * intent is read before the title and the mode branch use it; a viewType other than 1 or 2
     * shows only the title.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outworker_clock_in)

        initInjectViews()
        initEnterData()
        initTitleView()

        if (viewType == 1) { // 去上班、回下班
            initFieldViews()
            initClockInView()

            // Location starts before the state query, so both run at the same time.
            refreshLocationHandler()

            loadClockInState()
        } else if (viewType == 2) { // 显示签到记录
            initGoToWorkView()
            initGoOffWorkView()
        }
    }

    private fun initInjectViews() {
        titleView = findViewById(R.id.title_view)
        contentLayout = findViewById(R.id.content_layout)
        showBigPictureView = findViewById(R.id.show_big_picture_view)
    }

    private fun initEnterData() {
        // With no intent the defaults stay: empty title, mode 1 and no atdData.
        if (intent == null) return
        enterTitle = intent.getStringExtra(INTENT_EXTRA_ENTER_TITLE) ?: ""
        viewType = intent.getIntExtra(INTENT_EXTRA_VIEW_TYPE, 1)
        // A missing extra leaves atdData null, and then both mode 2 sections add nothing.
        atdData = intent.getStringExtra(INTENT_EXTRA_ATD_DATA)?.toJSONObject()
    }

    private fun initTitleView() {
        titleView?.setTitle(enterTitle)
        titleView?.hideBottomSplitLineView()
        titleView?.bindBack(titleViewBackHandle)
    }

    /**
     * Builds one field view per model from getFieldModelArray, binding both the view and the add
     * handlers, and records each one for clockInHandler and addFilesToField.
     */
    private fun initFieldViews() {
        getFieldModelArray().forEach { item: OutworkerClockInFieldModel ->
            val fieldView = OutworkerClockInFieldView(this)
            fieldView.setModel(item)
            fieldView.bindFileView(fileViewHandler)
            fieldView.bindFileAdd(fileAddHandler)

            // The field spans the width minus the 15dp side margins.
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(120f))
            // getPxi turns dp into pixels for this device, so every size and margin here is given
            // in dp.
            layoutParams.topMargin = getPxi(20f)
            layoutParams.leftMargin = getPxi(15f)
            layoutParams.rightMargin = getPxi(15f)
            contentLayout?.addView(fieldView, layoutParams)

            fieldViewList.add(fieldView)
        }
    }

    private fun initClockInView() {
        clockInView = OutworkerClockInClockInView(this)
        clockInView!!.bindClockInRecord(clockInRecordHandler)
        clockInView!!.bindRefreshLocation(refreshLocationHandler)
        clockInView!!.bindClockIn(clockInHandler)

        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(400f))
        layoutParams.topMargin = getPxi(20f)
        layoutParams.leftMargin = getPxi(15f)
        layoutParams.rightMargin = getPxi(15f)
        contentLayout?.addView(clockInView, layoutParams)
        // The model is set after the view has been added; its clock-in type is then set later by
        // loadClockInState.
        clockInView!!.setModel(OutworkerClockInClockInModel())

        // An empty 20dp view pads the bottom of the list below the panel.
        val temp = View(this)
        val param = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(20f))
        contentLayout?.addView(temp, param)
    }

    /**
     * Shows the first record. The photo field is bound only to the view handler, so files can be
     * opened but nothing wires adding, and none of these fields enter fieldViewList.
     */
    private fun initGoToWorkView(){
        if(atdData != null){
            val tip: TextView = TextView(this)
            tip.text = LanguagesHelper.uiOutworkerClockInGoToWorkClockIn
            tip.setTextColor(Color.GRAY)
            tip.textSize = 15f
            tip.gravity = Gravity.CENTER_VERTICAL
            val tipParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(40f))
            tipParams.leftMargin = getPxi(25f)
            tipParams.rightMargin = getPxi(25f)
            contentLayout?.addView(tip, tipParams)

            val dataView = OutworkerClockInViewDataView(this)
            val dataViewParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(310f))
            dataViewParams.leftMargin = getPxi(15f)
            dataViewParams.rightMargin = getPxi(15f)
            contentLayout?.addView(dataView, dataViewParams)
            // The second argument picks which half of atdData the data view shows: 1 here, 2 in
            // initGoOffWorkView.
            dataView.setModel(OutworkerClockInViewDataModel(atdData!!, 1))

            // 备注
            var fieldView = OutworkerClockInFieldView(this)
            var fieldViewParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(120f))
            fieldViewParams.leftMargin = getPxi(15f)
            fieldViewParams.rightMargin = getPxi(15f)
            fieldViewParams.topMargin = getPxi(20f)
            contentLayout?.addView(fieldView, fieldViewParams)
            var fieldModel: OutworkerClockInFieldModel = OutworkerClockInFieldModel("备注", "remark", 1, false)
            fieldModel.valueText = atdData!!.parseString("firstRemark")
            fieldView.setModel(fieldModel)

            // 照片
            fieldView = OutworkerClockInFieldView(this)
            fieldView.bindFileView(fileViewHandler)
            fieldViewParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(120f))
            fieldViewParams.leftMargin = getPxi(15f)
            fieldViewParams.rightMargin = getPxi(15f)
            fieldViewParams.topMargin = getPxi(20f)
            contentLayout?.addView(fieldView, fieldViewParams)
            fieldModel = OutworkerClockInFieldModel("照片", "photo", 2, false)
            // firstPhoto is stored as a JSON array string, the same form clockInHandler posts, so
            // it is parsed back into a list of objects for the field.
            fieldModel.setFileArray(atdData!!.parseString("firstPhoto").toJSONArray().toJSONList())
            fieldView.setModel(fieldModel)
        }
    }

    /**
     * Mirrors initGoToWorkView for the second record, adding a top margin on the header to
     * separate it from the first section and a 20dp bottom spacer.
     */
    private fun initGoOffWorkView(){
        if(atdData != null){
            val tip: TextView = TextView(this)
            tip.text = LanguagesHelper.uiOutworkerClockInGoOffWorkClockIn
            tip.setTextColor(Color.GRAY)
            tip.textSize = 15f
            tip.gravity = Gravity.CENTER_VERTICAL
            val tipParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(40f))
            tipParams.leftMargin = getPxi(25f)
            tipParams.rightMargin = getPxi(25f)
            tipParams.topMargin = getPxi(20f)
            contentLayout?.addView(tip, tipParams)

            val dataView = OutworkerClockInViewDataView(this)
            val dataViewParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(310f))
            dataViewParams.leftMargin = getPxi(15f)
            dataViewParams.rightMargin = getPxi(15f)
            contentLayout?.addView(dataView, dataViewParams)
            dataView.setModel(OutworkerClockInViewDataModel(atdData!!, 2))

            // 备注
            var fieldView = OutworkerClockInFieldView(this)
            var fieldViewParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(120f))
            fieldViewParams.leftMargin = getPxi(15f)
            fieldViewParams.rightMargin = getPxi(15f)
            fieldViewParams.topMargin = getPxi(20f)
            contentLayout?.addView(fieldView, fieldViewParams)
            var fieldModel: OutworkerClockInFieldModel = OutworkerClockInFieldModel("备注", "remark", 1, false)
            fieldModel.valueText = atdData!!.parseString("secondRemark")
            fieldView.setModel(fieldModel)

            // 照片
            fieldView = OutworkerClockInFieldView(this)
            fieldView.bindFileView(fileViewHandler)
            fieldViewParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(120f))
            fieldViewParams.leftMargin = getPxi(15f)
            fieldViewParams.rightMargin = getPxi(15f)
            fieldViewParams.topMargin = getPxi(20f)
            contentLayout?.addView(fieldView, fieldViewParams)
            fieldModel = OutworkerClockInFieldModel("照片", "photo", 2, false)
            fieldModel.setFileArray(atdData!!.parseString("secondPhoto").toJSONArray().toJSONList())
            fieldView.setModel(fieldModel)

            val temp = View(this)
            val param = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(20f))
            contentLayout?.addView(temp, param)
        }
    }

    /**
     * Each branch turns its picker result into a list of {"localPath": ...} objects and passes it
     * to addFilesToField.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_ACTION_IMAGE_CAPTURE -> {
                // A cancelled capture leaves the field unchanged.
                if (resultCode != Activity.RESULT_OK) return

                val currentFilePath = photographFilePath?.absolutePath
                if (!currentFilePath.isNullOrEmpty()) {
                    // The JSON is built by string interpolation around the absolute path.
                    val files: List<JSONObject> = listOf("{\"localPath\":\"$currentFilePath\"}".toJSONObject())
                    addFilesToField(files)
                }
            }
            REQUEST_CODE_ACTION_GET_CONTENT -> {
                // This branch checks only the returned URI, not resultCode.
                if (data == null || data.data == null) return

                // saveImage turns the content URI into a path; a null path adds nothing.
                val currentFilePath = PhotoHelper.saveImage(this, data.data!!)
                if (currentFilePath != null) {
                    val files: List<JSONObject> = listOf("{\"localPath\":\"$currentFilePath\"}".toJSONObject())
                    addFilesToField(files)
                }
            }
            REQUEST_CODE_ALBUM_MULTI_SELECT -> {
                // Only result code 1004 continues; anything else, including a plain cancel,
                // returns.
                if (resultCode != 1004) return

                // The safe cast gives null when the extra is missing or of another type, and then
                // nothing is added.
                val images = data?.getSerializableExtra("extra_result_items") as? ArrayList<ImageItem>
                if (images != null) {
                    val files: MutableList<JSONObject> = arrayListOf()
                    images.forEach { file ->
                        if (file.path.isEmpty()) return@forEach
                        // Items with an empty path are skipped; if every item is skipped, an empty
                        // list still goes to addFilesToField.
                        files.add("{\"localPath\":\"${file.path}\"}".toJSONObject())
                    }
                    addFilesToField(files)
                }
            }
        }
    }

    /**
     * 获取字段数据
     */
    private fun getFieldModelArray(): List<OutworkerClockInFieldModel> {
        // The names "remark" and "photo" are the keys that clockInHandler and addFilesToField
        // match on, so renaming them here breaks posting and uploading.
        val array: MutableList<OutworkerClockInFieldModel> = arrayListOf()
        array.add(OutworkerClockInFieldModel("备注", "remark", 1, true))
        array.add(OutworkerClockInFieldModel("照片", "photo", 2, true))
        return array
    }

    /**
     * 添加文件到字段
     */
    private fun addFilesToField(files: List<JSONObject>) {
        // Uploads the files and gives the result list to the first field named "photo" only; if no
        // such field exists, the result is dropped after the dialog closes.
        val dialog = WaitDialog.showProgressDialog(this, "")
        FileHelper.uploadFiles(this, files) { result: List<JSONObject> ->
            dialog.dismiss()
            for (item1 in fieldViewList) {
                if (item1.getModel()?.name == "photo") {
                    item1.setFiles(result)
                    break
                }
            }
        }
    }

    /**
     * 获取签到状态
     */
    private fun loadClockInState() {
        // Posts an empty body; on success signOut wins and gives type 3, otherwise signIn gives
        // type 2 with the record id, e.g. {"success":true,"signIn":true,"id":42} gives type 2 and
        // 42, and otherwise type 1. On failure the panel keeps its initial model.
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getOutworkerClockInState(), mapOf()) { isOk: Boolean, result: JSONObject ->
            dialog.dismiss()
            if (isOk && result.parseBoolean("success")) {
                if (result.parseBoolean("signOut")) clockInView?.setClockInType(3)
                else if (result.parseBoolean("signIn")) {
                    val id = result.parseInt("id")
                    clockInView?.setClockInType(2, id)
                } else clockInView?.setClockInType(1)
            }
        }
    }

    /**
     * Rounds a dp value to whole pixels through DeviceHelper, for use in LayoutParams.
     */
    private fun getPxi(dpValue: Float): Int = DeviceHelper.getPixel(this, dpValue)
}
