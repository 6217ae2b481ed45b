/*
 * Builds the "mine" profile screen: a list whose header view shows the employee's avatar, name and
 * location, followed by menu rows that each start another screen or log out. Work starts in
 * onCreate, which may start a location-tracking service and subscribes to event-bus messages that
 * push new addresses into the header. onCreateView wires the title, header and list, and
 * loadMineData fills the header and caches the employee record in mineData, which the profile form
 * later receives. An avatar change goes from a sheet action to the camera or gallery, back through
 * onActivityResult, then compression, upload, updateEmployee and a reload of the record.
 * photographFilePath carries the camera's target file from launch to result.
 */
package com.talvidor.crmv.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.activity.FeedbackActivity
import com.talvidor.crmv.activity.FormActivity
import com.talvidor.crmv.activity.MainActivity
import com.talvidor.crmv.activity.MyFileActivity
import com.talvidor.crmv.activity.SystemSettingActivity
import com.talvidor.crmv.activity.VersionInfoActivity
import com.talvidor.crmv.activity.WebViewActivity
import com.talvidor.crmv.adapter.MineListAdapter
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.helper.BadgerManager
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.service.EmpLocusService
import com.talvidor.crmv.service.EventBusMessage
import com.talvidor.crmv.service.EventBusMessageType
import com.talvidor.crmv.service.EventBusService
import com.talvidor.crmv.viewModels.MineListItemModel
import com.talvidor.crmv.viewModels.MineListItemSplitStyle
import com.talvidor.crmv.viewModels.MineListItemType
import com.talvidor.crmv.views.MineHeaderView
import com.talvidor.crmv.widget.SheetDialog
import com.talvidor.crmv.widget.WaitDialog

import java.io.File

import org.json.JSONObject

class MineFragment : Fragment() {

    /**
     * Rebuilt for each new view: onDestroyView sets it to null, and every later use goes through
     * ?., so callbacks that arrive without a view change nothing.
     */
    private var headerView: MineHeaderView? = null
    private var listView: ListView? = null
    /**
     * Unlike the header, the adapter outlives view destruction, so the row list is built once from
     * the account state at the first onCreateView.
     */
    private var listAdapter: MineListAdapter? = null
    private var titleTextView: TextView? = null
    private var eventService: EventBusService? = null

    /**
     * Last employee record loaded successfully; it stays null until loadMineData succeeds, and
     * mineInfoEvent passes it to the form as a string.
     */
    private var mineData: JSONObject? = null
    /**
     * Set just before the camera is launched so onActivityResult can find the file the camera
     * wrote.
     */
    private var photographFilePath: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.initLocusAbility()
        // Registered for the fragment's whole lifetime, not the view's, and unregistered in
        // onDestroy, so messages can arrive while headerView is null.
        this.eventService = EventBusService(eventHandler = this.eventHandler)
        this.eventService?.register()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_mine, container, false)

        // Must run before initListView, which reads listView and titleTextView through these
        // references.
        this.initInjectViews(view)
        this.initTitleView()
        this.initListView()

        return view
    }

    private fun initInjectViews(view: View) {
        this.titleTextView = view.findViewById(R.id.title_text_view) as? TextView
        this.listView = view.findViewById(R.id.list_view) as? ListView
    }

    private fun initTitleView() {
        this.titleTextView?.text = LanguagesHelper.uiTabBarMineTitle
    }

    private fun initListView() {
        // The header view is rebuilt with each new view, while the adapter is kept across view
        // recreation and built only on the first call.
        if (this.headerView == null) {
            this.initHeaderView()
        }

        // The header takes list position 0, which shifts every adapter row down by one position.
        this.listView?.addHeaderView(this.headerView as View)

        if (this.listAdapter == null) {
            // The adapter is created only on the first view; later views reuse it and its rows.
            this.listAdapter = MineListAdapter(context!!, this.getItemList())
        }

        this.listView?.adapter = this.listAdapter

        this.listView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
                // Position 0 is the header, so rows are looked up at index - 1; e.g. tapping
                // position 3 gives adapter row 2, which is SECURE_CENTER. EMPTY separator rows
                // fall to the else branch and do nothing.
                if (index == 0) return

                this@MineFragment.listAdapter?.getItem(index - 1)?.apply {
                    when (this.itemType) {
                        MineListItemType.MINE_INFO -> this@MineFragment.mineInfoEvent()
                        MineListItemType.MY_FILE -> this@MineFragment.myFileEvent()
                        MineListItemType.SECURE_CENTER -> this@MineFragment.secureCenterEvent()
                        MineListItemType.ABOUT_US -> this@MineFragment.aboutUsEvent()
                        MineListItemType.FEEDBACK -> this@MineFragment.feedbackEvent()
                        MineListItemType.SYSTEM_SETTING -> this@MineFragment.systemSettingEvent()
                        MineListItemType.VERSION_INFO -> this@MineFragment.versionInfoEvent()
                        MineListItemType.LOGOUT -> this@MineFragment.logoutEvent()
                        else -> {}
                    }
                }
            }
        }
    }

    private fun initHeaderView() {
        this.headerView = MineHeaderView(context!!)

        // Each tap on the avatar builds a fresh sheet with three actions: camera, gallery, and
        // clearing the avatar.
        val avatarClickHandler = {
            val sheet = SheetDialog(activity!!)

            sheet.addAction("拍照") {
                // The target path is created first because the camera intent needs it and the
                // result handler later reads it back.
                this@MineFragment.photographFilePath = ExternalStorageHelper.createPhotoPath(context = activity!!)
                // A null intent from goCamera skips the launch.
                PhotoHelper.goCamera(activity = activity!!, imagePath = this@MineFragment.photographFilePath!!)?.apply {
                    this@MineFragment.startActivityForResult(this, REQUEST_CODE_ACTION_IMAGE_CAPTURE)
                }
            }

            sheet.addAction("相册") {
                PhotoHelper.goAlbum(activity = activity!!)?.apply {
                    this@MineFragment.startActivityForResult(this, REQUEST_CODE_ACTION_GET_CONTENT)
                }
            }

            sheet.addAction("清空头像") {
                // Clearing sends an empty string for extendDocFile1. The header is blanked only
                // after the server reports success.
                val progressDialog = WaitDialog.showProgressDialog(this@MineFragment.activity, "")

                this@MineFragment.updateEmployee(fieldParam = mapOf("extendDocFile1" to "")) {
                    progressDialog.dismiss()
                    Global.showMessage("头像更新${if (it) "成功" else "失败" }！")

                    if (it) {
                        this@MineFragment.headerView?.setAvatar(path = "")
                    }
                }
            }

            sheet.show()
        }

        this.headerView?.bindAvatarClick(avatarClickHandler)

        // The callback is empty because loadMineData itself fills the header fields.
        this.loadMineData { }
    }

    private fun initLocusAbility() {
        // Accounts without isLocus never fetch work ranges or start the location service.
        if (!LoginHelper.accountModel.isLocus) return

        val url = UrlHelper.getLocusWorkRangeUrl()

        // The array under "data" in the response is passed to the service as a string extra.
        HttpRequestHelper.requestOfBgThreadPost(url, null, response = { isSuccess, data ->
            val arrData = data.parseJSONArray("data")

            Thread(Runnable {
                // Returns without starting anything if the fragment has been detached by the time
                // the thread runs.
                val activity = this.activity ?: return@Runnable
                val serviceIntent = Intent(activity, EmpLocusService::class.java)
                serviceIntent.putExtra("ATD_SITE_DATA", arrData.toString())

                // From Android O on, a service started while the app may be in the background must
                // go through startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.activity?.startForegroundService(serviceIntent)
                } else {
                    this.activity?.startService(serviceIntent)
                }

                // Location permission is checked after the service has been started, with request
                // code 0.
                PermissionHelper.checkLocationPermission(activity = activity, reqCode =  0)
            }).start()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_ACTION_IMAGE_CAPTURE -> { // 拍照
                // This is null when no camera path was recorded, and the upload is then skipped.
                val filePath = if (this.photographFilePath != null) this.photographFilePath!!.absolutePath else null

                if (resultCode == Activity.RESULT_OK && filePath != null) {
                    // The compressed image's path, not the original, is what gets uploaded.
                    this.uploadAvatar(avatarPath = FileHelper.compressImage(activity!!, filePath))
                }
            }
            REQUEST_CODE_ACTION_GET_CONTENT -> { // 相册
                if (resultCode == Activity.RESULT_OK && data?.data != null) {
                    // A null path from saveImage skips the upload.
                    PhotoHelper.saveImage(activity = activity!!, uri = data.data)?.apply {
                        this@MineFragment.uploadAvatar(avatarPath = FileHelper.compressImage(activity!!, this))
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The old header belongs to the destroyed ListView, so clearing it makes initListView
        // build a new one for the next view.
        this.headerView = null
    }

    override fun onDestroy() {
        super.onDestroy()

        // Balances the register call in onCreate.
        this.eventService?.unregister()
    }

    /**
     * Only UPDATE_LOCATION messages are handled; their "address" string goes to the header, and
     * every other type is ignored.
     */
    private var eventHandler: (data: EventBusMessage) -> Unit = { data ->
        when (data.type) {
            EventBusMessageType.UPDATE_LOCATION -> { // 位置
                val address = data.content.parseString("address")

                this@MineFragment.headerView?.setLocation(address)
            }
            else -> {}
        }
    }

    /**
     * Rows come in visual groups: TOP, MIDDLE and BOTTOM split styles mark the start, inside and
     * end of a group, and SINGLE marks stand-alone rows and the EMPTY separators. The result has
     * 10 or 11 rows, depending on the About Us branch.
     */
    private fun getItemList(): MutableList<MineListItemModel> {
        val itemList = mutableListOf<MineListItemModel>()

        // 修改资料、我的文件
        itemList.add(MineListItemModel(title = LanguagesHelper.uiMineMineInfo, icon = R.mipmap.mine_mine, splitStyle = MineListItemSplitStyle.MIDDLE, itemType = MineListItemType.MINE_INFO))
        itemList.add(MineListItemModel(title = LanguagesHelper.uiMineMineFiles, icon = R.mipmap.my_my_files, splitStyle = MineListItemSplitStyle.MIDDLE, itemType = MineListItemType.MY_FILE))

        if (LoginHelper.accountModel.appAboutUs.count() != 0 && !LoginHelper.accountModel.appAboutUs.startsWith("http://") && !LoginHelper.accountModel.appAboutUs.startsWith("https://")) {  // 安全中心、关于我们
            itemList.add(MineListItemModel(title = LanguagesHelper.uiMineSecureCenter, icon = R.mipmap.mine_secure_center, splitStyle = MineListItemSplitStyle.BOTTOM, itemType = MineListItemType.SECURE_CENTER))
        } else {
            itemList.add(MineListItemModel(title = LanguagesHelper.uiMineSecureCenter, icon = R.mipmap.mine_secure_center, splitStyle = MineListItemSplitStyle.MIDDLE, itemType = MineListItemType.SECURE_CENTER))
            itemList.add(MineListItemModel(title = LanguagesHelper.uiMineAboutUs, icon = R.mipmap.mine_about_us, splitStyle = MineListItemSplitStyle.BOTTOM, itemType = MineListItemType.ABOUT_US))
        }

        // 分割线
        itemList.add(MineListItemModel(title = "", icon = 0, splitStyle = MineListItemSplitStyle.SINGLE, itemType = MineListItemType.EMPTY))

        // 投诉建议、设置、版本信息
        itemList.add(MineListItemModel(title = LanguagesHelper.uiMineFeedback, icon = R.mipmap.mine_compline, splitStyle = MineListItemSplitStyle.TOP, itemType = MineListItemType.FEEDBACK))
        itemList.add(MineListItemModel(title = LanguagesHelper.uiMineSystemSetting, icon = R.mipmap.mine_design, splitStyle = MineListItemSplitStyle.MIDDLE, itemType = MineListItemType.SYSTEM_SETTING))
        itemList.add(MineListItemModel(title = LanguagesHelper.uiMineVersionInfo, icon = R.mipmap.mine_message, splitStyle = MineListItemSplitStyle.BOTTOM, itemType = MineListItemType.VERSION_INFO))

        // 分割线
        itemList.add(MineListItemModel(title = "", icon = 0, splitStyle = MineListItemSplitStyle.SINGLE, itemType = MineListItemType.EMPTY))

        // The account whose userId is "demo-account" gets a fixed row title; every other account
        // gets the localized title. Both rows are LOGOUT rows.
        if (LoginHelper.accountModel.userId == "demo-account") {
            itemList.add(MineListItemModel(title = "注销账号", icon = R.mipmap.mine_quit, splitStyle = MineListItemSplitStyle.SINGLE, itemType = MineListItemType.LOGOUT))
        } else {
            itemList.add(MineListItemModel(title = LanguagesHelper.uiMineLogout, icon = R.mipmap.mine_quit, splitStyle = MineListItemSplitStyle.SINGLE, itemType = MineListItemType.LOGOUT))
        }

        // 分割线
        itemList.add(MineListItemModel(title = "", icon = 0, splitStyle = MineListItemSplitStyle.SINGLE, itemType = MineListItemType.EMPTY))

        return itemList
    }

    private fun loadMineData(response: (data: JSONObject) -> Unit) {
        // The dialog is dismissed at the start of the callback on both success and failure.
        val progressDialog = WaitDialog.showProgressDialog(context = this.context, message = "")

        StoreHelper.loadDataById("employee", LoginHelper.accountModel.id.toString()) { isSuccess, data ->
            progressDialog.dismiss()

            if (isSuccess) {
                // The record is cached before the callback runs, so callers see mineData already
                // set.
                this@MineFragment.mineData = data
                response(data)

                // extendDocFile1 holds a JSON array as a string. The first entry's "name" becomes
                // the avatar address; an empty array makes the header fall back to a gender-based
                // picture.
                val avatarJsonArray = data.parseString("extendDocFile1").toJSONArray().toJSONList()

                if (avatarJsonArray.isNotEmpty()) {
                    val avatarName = avatarJsonArray[0].parseString("name")
                    val avatarPath = UrlHelper.getFileAddress(avatarName)

                    this@MineFragment.headerView?.setAvatar(path = avatarPath)
                } else {
                    val gender = data.parseInt("gender")

                    this@MineFragment.headerView?.setGender(gender)
                }

                val name = data.parseString("name")

                this@MineFragment.headerView?.setName(name)
            } else {
                // On failure the caller gets an empty object, and mineData and the header keep
                // their previous values.
                response(JSONObject())
            }
        }
    }

    // =================================================================================================================================
    // # Cell Click Event, Begin
    // =================================================================================================================================

    private fun mineInfoEvent() {
        val progressDialog = WaitDialog.showProgressDialog(this.activity, "")

        // The profile form opens only if the employee module exists and contains the employeeMView
        // view; otherwise a hint is shown.
        ModuleHelper.getModule(context = this.context!!, moduleId = "employee") { moduleModel ->
            progressDialog.dismiss()

            if (moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            if (!moduleModel.containsView("employeeMView")) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            val intent = Intent(this.activity, FormActivity::class.java)
            intent.putExtra("MODULE_ID", "employee")
            intent.putExtra("VIEW_ID", "employeeMView")
            intent.putExtra("FORM_VALUES", mineData?.toString())
            intent.putExtra("ENTER_TITLE", LanguagesHelper.uiMineMineInfo)
            // The form opens with operations disabled, using the cached record as its values.
            intent.putExtra("IS_DISABLE_OPERATION", true)

            this.startActivity(intent)
        }
    }

    private fun myFileEvent() {
        val intent = Intent(this.activity, MyFileActivity::class.java)
        this.startActivity(intent)
    }

    private fun secureCenterEvent() {
        val intent = Intent(this.activity, SystemSettingActivity::class.java)
        // Secure Center and System Setting open the same activity and differ only in SETTING_TYPE:
        // 2 here, 1 there.
        intent.putExtra("SETTING_TYPE", 2)

        this.startActivity(intent)
    }

    private fun aboutUsEvent() {
        // An empty appAboutUs falls back to a fixed page; any other value is opened as given.
        val url = if (LoginHelper.accountModel.appAboutUs.count() == 0) "http://www.vendor.example/about.html" else LoginHelper.accountModel.appAboutUs

        val intent = Intent(this.activity, WebViewActivity::class.java)
        intent.putExtra("ENTER_URL", url)

        this.startActivity(intent)
    }

    private fun feedbackEvent() {
        val intent = Intent(this.context, FeedbackActivity::class.java)
        this.startActivity(intent)
    }

    private fun systemSettingEvent() {
        val intent = Intent(this.context, SystemSettingActivity::class.java)
        intent.putExtra("SETTING_TYPE", 1)

        this.startActivity(intent)
    }

    private fun versionInfoEvent() {
        val intent = Intent(this.context, VersionInfoActivity::class.java)
        this.startActivity(intent)
    }

    private fun logoutEvent() {
        // Assumes the host activity is MainActivity. The stored badge count is reset to 0 with a
        // synchronous commit, the launcher badge is cleared, and only then does logout run.
        val sharedPreferences = (activity as MainActivity).getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt("BagerNum", 0)
        editor.commit()

        BadgerManager.setBadgeNum1(this.context, 0)

        LoginHelper.logout(this.activity!!)
    }

    // =================================================================================================================================
    // # Cell Click Event, End
    // =================================================================================================================================

    private fun uploadAvatar(avatarPath: String) {
        val progressDialog = WaitDialog.showProgressDialog(this.activity, "上传中...")

        // The employee record is updated only when the upload both succeeds at the transport level
        // and returns success true.
        HttpRequestHelper.uploadImage(this.activity!!, avatarPath) {  isUploadSuccess, imageData ->
            if (isUploadSuccess && imageData.parseBoolean("success")) {
                val attachJson = JSONObject()
                // The attachment id joins the account id and the current time in milliseconds;
                // e.g. account 42 at time 1234 gives "42-1234".
                attachJson.putAnyOfCrude("id", "${LoginHelper.accountModel.id}-${System.currentTimeMillis()}")
                attachJson.putAnyOfCrude("name", imageData.parseString("serverFile"))
                attachJson.putAnyOfCrude("orgName", imageData.parseString("orgName"))

                val attachJsonArray = listOf(attachJson).toJSONArray()
                // The field value is the string form of a one-element array, the same shape
                // loadMineData reads back.
                val fieldParam = mapOf("extendDocFile1" to "" + attachJsonArray.toString())

                this@MineFragment.updateEmployee(fieldParam = fieldParam) {
                    progressDialog.dismiss()
                    Global.showMessage("头像更新${if (it) "成功" else "失败"}！")

                    if (it) {
                        // Reloading refreshes both mineData and the header with the new avatar
                        // address.
                        this@MineFragment.loadMineData { }
                    }
                }
            } else {
                // Both failure cases of the upload end here: the dialog is closed and a failure
                // message is shown.
                progressDialog.dismiss()
                Global.showMessage("头像上传失败！")
            }
        }
    }

    private fun updateEmployee(fieldParam: Map<String, Any>, response: (isUpdateSuccess: Boolean) -> Unit) {
        val params = mutableMapOf<String, Any>()
        params.putAll(fieldParam)

        // id and moduleId are written after fieldParam, so they replace any keys of the same name
        // that fieldParam supplies.
        params["id"] = LoginHelper.accountModel.id
        params["moduleId"] = "employee"

        // The callback reports true only when the request succeeds and the response body's
        // "success" is true.
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.updateRecordUrl("employee"), params, response = { isSuccess, data ->
            response((isSuccess && data.parseBoolean("success")))
        })
    }

    companion object {
        /**
         * onActivityResult uses these codes to tell the camera result from the gallery result.
         */
        const val REQUEST_CODE_ACTION_IMAGE_CAPTURE = 101
        const val REQUEST_CODE_ACTION_GET_CONTENT = 102
    }
}
