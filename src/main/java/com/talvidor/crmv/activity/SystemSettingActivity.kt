/*
 * Shows one settings screen whose rows depend on an int extra: general settings, the security
 * centre, or one of two pickers for the attendance reminder offset. onCreate binds the views,
 * decodes the extra into settingType, sets the title and fills the list; refreshListView rebuilds
 * the rows from LoginHelper.accountModel and SharedPreferencesHelper whenever state changes. Row
 * taps go either to systemSettingEvent or, on the picker pages, to
 * settingAtdGoToWorkAndGoOffWorkNotice, which posts the chosen offset and closes the page. Switch
 * toggles go through itemSwitchHandle, either to local preferences or to
 * updateEmpSettingOfBoolType, which posts the flag and updates accountModel only after the server
 * reports success. The picker pages are further instances of this activity, and the parent
 * refreshes when they return RESULT_OK.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.SystemSettingAdapter
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.InternalStorageHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.service.AdvanceNoticeService
import com.talvidor.crmv.viewModels.SystemSettingModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.WaitDialog
import kotlin.math.abs

/**
 * 系统设置
 */
class SystemSettingActivity : Activity() {
    /**
     * Holds the extra key read by initEnterData and the two request codes. onActivityResult treats
     * both codes the same way, refreshing the list when the child returns RESULT_OK.
     */
    companion object {
        /** 设置类型  */
        const val INTENT_EXTRA_SETTING_TYPE = "SETTING_TYPE"

        /**
         * Used when this activity starts another instance of itself as the sign-in picker (type 3)
         * or the sign-out picker (type 4).
         */
        const val REQUEST_CODE_ATD_REMIND_SETTING = 1001

        /**
         * Shared by both GesturePasswordActivity launches, the one for setting a gesture and the
         * one for modifying it.
         */
        const val REQUEST_CODE_UPDATE_GESTURE = 1002
    }

    /** 标题栏  */
    private var titleView: CustomTitleView? = null
    /** 列表视图  */
    private var listView: ListView? = null

    /** 设置类型  */
    private var settingType: SettingType? = null

    /** 列表适配器  */
    private var listAdapter: SystemSettingAdapter? = null

    /** 标题栏返回事件处理器  */
    private val titleViewBackHandle: () -> Unit = {
        onBackPressed()
    }

    /** 条目按钮事件处理器  */
    private var itemSwitchHandle = { model: SystemSettingModel, isOpen: Boolean ->
        when (model.operationType) {
            //是否打开工作菜单
            SystemSettingModel.OperationType.WORK_MENU_OPEN -> SharedPreferencesHelper.putOpenWorkMenu(this, isOpen)
            //是否保持360视图
            SystemSettingModel.OperationType.KEEP_360_VIEW -> SharedPreferencesHelper.putKeep360View(this, isOpen)
            //是否保持表单视图
            SystemSettingModel.OperationType.KEEP_FORM_VIEW -> SharedPreferencesHelper.putKeepFormView(this, isOpen)
            //是否强制通知
            SystemSettingModel.OperationType.FORCE_NOTICE -> SharedPreferencesHelper.putForceNotice(this, isOpen)
            else -> updateEmpSettingOfBoolType(isOpen, model)
        }
    }

    /**
     * The order matters: views must be found before anything touches them, and settingType must be
     * decoded before initTitleView and initListView, because both branch on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_system_setting)

        initInjectViews()

        // A missing or unrecognised extra leaves settingType null. The page then keeps its default
        // title and shows an empty list.
        initEnterData()

        initTitleView()

        initListView()
    }

    /**
     * Safe casts are used, so a missing view or a view of another type leaves the field null.
     * Every later call goes through ?. and becomes a no-op in that case.
     */
    private fun initInjectViews() {
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        listView = findViewById<View>(R.id.list_view) as? ListView
    }

    /**
     * Maps extra values 1 to 4 onto SettingType. A missing extra defaults to 0, which, like any
     * other unlisted value, leaves settingType null.
     */
    private fun initEnterData() {
        if (intent == null) return

        val tempType = intent.getIntExtra(INTENT_EXTRA_SETTING_TYPE, 0)
        when (tempType) {
            //系统设置
            1 -> settingType = SettingType.SYSTEM_SETTING
            //安全中心
            2 -> settingType = SettingType.SECURE_CENTER
            //上班通知
            3 -> settingType = SettingType.ATD_GO_TO_WORK_NOTICE
            //下班通知
            4 -> settingType = SettingType.ATD_GO_OFF_WORK_NOTICE
            else -> {
            }
        }
    }

    /**
     * The title is chosen from settingType. The back handler is bound whatever the type, so the
     * back arrow works even when settingType is null.
     */
    private fun initTitleView() {
        if (settingType != null) {
            when (settingType) {
                SettingType.SYSTEM_SETTING -> titleView?.setTitle(LanguagesHelper.uiMineSystemSetting)
                SettingType.SECURE_CENTER -> titleView?.setTitle(LanguagesHelper.uiMineSecureCenter)
                SettingType.ATD_GO_TO_WORK_NOTICE -> titleView?.setTitle(LanguagesHelper.uiMineAttendanceGoToWorkNotice)
                SettingType.ATD_GO_OFF_WORK_NOTICE -> titleView?.setTitle(LanguagesHelper.uiMineAttendanceGoOffWorkNotice)
                else -> {
                }
            }
        }
        titleView?.bindBack(titleViewBackHandle)
    }

    /**
     * The listener reads listAdapter at click time rather than at registration, so it always uses
     * the adapter that refreshListView has most recently set up.
     */
    private fun initListView() {
        listView?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Copying the mutable property into a local val lets the null check smart-cast it
                // for the calls that follow.
                val listAdapter = listAdapter
                if (listAdapter != null) {
                    val item = listAdapter.getItem(position)

                    if (item != null) {
                        // On the two picker pages every tapped row is treated as an offset choice.
                        // On the other pages taps go to systemSettingEvent, which ignores
                        // operation types it does not list.
                        if (settingType == SettingType.ATD_GO_TO_WORK_NOTICE
                                || settingType == SettingType.ATD_GO_OFF_WORK_NOTICE) {
                            settingAtdGoToWorkAndGoOffWorkNotice(item)
                        } else {
                            systemSettingEvent(item)
                        }
                    }
                }
            }

        })

        // The first population happens after the listener is set. It is also the call that creates
        // the adapter.
        refreshListView()
    }

    /**
     * The first call creates the adapter and binds itemSwitchHandle once. Later calls keep the
     * same adapter and only replace its model list, so the switch handler is never registered
     * twice.
     */
    private fun refreshListView() {
        val modelList = getItemList()

        if (listAdapter == null) {
            listAdapter = SystemSettingAdapter(this, modelList)
            listAdapter?.bindItemSwitch(itemSwitchHandle)

            listView?.adapter = listAdapter
        } else {
            listAdapter?.setModelList(modelList)
        }
    }

    /**
     * Builds the rows for the current settingType and returns an empty list when it is null. The
     * no-argument SystemSettingModel() entries sit between groups. Split line styles follow each
     * row's place in its group: a group of one row uses SINGLE, and a longer group runs TOP, then
     * MIDDLE, then BOTTOM. When a row is added or removed, its neighbours' styles need the same
     * adjustment.
     */
    private fun getItemList(): List<SystemSettingModel> {
        val itemList = mutableListOf<SystemSettingModel>()
        if (settingType != null) {
            when (settingType) {
                SettingType.SYSTEM_SETTING -> {
                    itemList.add(SystemSettingModel())

                    // Converts the byte count to megabytes with two decimals. For example,
                    // 3,145,728 bytes / 1024 / 1024 = 3.00, which is shown as "3.00M".
                    val moduleCacheSize = String.format("%.2f", InternalStorageHelper.getModuleCacheSize(this).toDouble() / 1024 / 1024)
                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineClearCacheModule,
                            SystemSettingModel.SplitLineStyle.TOP,
                            SystemSettingModel.OperationType.CLEAN_CACHE_MODULE,
                            "${moduleCacheSize}M"))

                    val pictureCacheSize = String.format("%.2f", ExternalStorageHelper.getPictureCacheSize(this).toDouble() / 1024 / 1024)
                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineClearCachePhoto,
                            SystemSettingModel.SplitLineStyle.BOTTOM,
                            SystemSettingModel.OperationType.CLEAN_CACHE_PICTURE,
                            "${pictureCacheSize}M"))

                    itemList.add(SystemSettingModel())

                    // Switch-style rows pass the current flag as the fourth argument and true as
                    // the fifth. The offset picker rows further down pass false instead.
                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineOpenWorkMenu,
                            SystemSettingModel.SplitLineStyle.SINGLE,
                            SystemSettingModel.OperationType.WORK_MENU_OPEN,
                            SharedPreferencesHelper.getOpenWorkMenu(this),
                            true))

                    itemList.add(SystemSettingModel())

                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineForceNotice,
                            SystemSettingModel.SplitLineStyle.TOP,
                            SystemSettingModel.OperationType.FORCE_NOTICE,
                            SharedPreferencesHelper.getForceNotice(this),
                            true))

                    // The sound, vibration and both offset rows exist only while atdRemind is on.
                    // Otherwise the single reminder row closes the group with BOTTOM. Because a
                    // successful atdRemind toggle calls refreshListView, those rows appear or
                    // disappear right after the switch.
                    if (LoginHelper.accountModel.atdRemind) {
                        itemList.add(SystemSettingModel(LanguagesHelper.uiMineAttendanceNotice,
                                SystemSettingModel.SplitLineStyle.MIDDLE,
                                SystemSettingModel.OperationType.ATTENDANCE_NOTICE,
                                LoginHelper.accountModel.atdRemind,
                                true))
                        itemList.add(SystemSettingModel(LanguagesHelper.uiMineAttendanceNoticeSound,
                                SystemSettingModel.SplitLineStyle.MIDDLE,
                                SystemSettingModel.OperationType.ATTENDANCE_NOTICE_SOUND,
                                LoginHelper.accountModel.atdVoice,
                                true))
                        itemList.add(SystemSettingModel(LanguagesHelper.uiMineAttendanceNoticeVibration,
                                SystemSettingModel.SplitLineStyle.MIDDLE,
                                SystemSettingModel.OperationType.ATTENDANCE_NOTICE_VIBRATION,
                                LoginHelper.accountModel.atdShock,
                                true))

                        // The sign of the stored offset picks the wording. A positive value means
                        // minutes in advance, zero means at the time itself, and a negative value
                        // is shown as a delay of its absolute value. For example, 10 gives the
                        // advance text with "10", and -15 gives the delay text with "15".
                        val atdSignInAdvMinuteDesc = when {
                            LoginHelper.accountModel.atdSignInAdvMinute > 0 -> LanguagesHelper.uiMineAttendanceAdvanceDuration(LoginHelper.accountModel.atdSignInAdvMinute.toString())
                            LoginHelper.accountModel.atdSignInAdvMinute == 0 -> LanguagesHelper.uiMineArrivalTimeNotice
                            else -> LanguagesHelper.uiMineAttendanceDelayDuration(abs(LoginHelper.accountModel.atdSignInAdvMinute).toString())
                        }
                        itemList.add(SystemSettingModel(LanguagesHelper.uiMineAttendanceGoToWorkNotice,
                                SystemSettingModel.SplitLineStyle.MIDDLE,
                                SystemSettingModel.OperationType.ATTENDANCE_GO_TO_WORK_NOTICE,
                                atdSignInAdvMinuteDesc))
                        // Same rule as the sign-in description, applied to atdSignOutAdvMinute.
                        val atdSignOutAdvMinuteDesc = when {
                            LoginHelper.accountModel.atdSignOutAdvMinute > 0 -> LanguagesHelper.uiMineAttendanceAdvanceDuration(LoginHelper.accountModel.atdSignOutAdvMinute.toString())
                            LoginHelper.accountModel.atdSignOutAdvMinute == 0 -> LanguagesHelper.uiMineArrivalTimeNotice
                            else -> LanguagesHelper.uiMineAttendanceDelayDuration(abs(LoginHelper.accountModel.atdSignOutAdvMinute).toString())
                        }
                        itemList.add(SystemSettingModel(LanguagesHelper.uiMineAttendanceGoOffWorkNotice,
                                SystemSettingModel.SplitLineStyle.BOTTOM,
                                SystemSettingModel.OperationType.ATTENDANCE_GO_OFF_WORK_NOTICE,
                                atdSignOutAdvMinuteDesc))
                    } else {
                        itemList.add(SystemSettingModel(LanguagesHelper.uiMineAttendanceNotice,
                                SystemSettingModel.SplitLineStyle.BOTTOM,
                                SystemSettingModel.OperationType.ATTENDANCE_NOTICE,
                                LoginHelper.accountModel.atdRemind,
                                true))
                    }
                }
                SettingType.SECURE_CENTER -> {
                    itemList.add(SystemSettingModel())

                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineModifyPassword,
                            SystemSettingModel.SplitLineStyle.SINGLE,
                            SystemSettingModel.OperationType.MODIFY_PASSWORD))

                    itemList.add(SystemSettingModel())

                    // Three layouts are possible. Gesture off shows only the switch. Gesture on
                    // with an empty gesturePaw adds a row for setting one. Gesture on with a
                    // stored value adds a row for modifying it.
                    if (!LoginHelper.accountModel.isGesture) {
                        itemList.add(SystemSettingModel(LanguagesHelper.uiMineGestureUnlock,
                                SystemSettingModel.SplitLineStyle.SINGLE,
                                SystemSettingModel.OperationType.GESTURE_UNLOCK,
                                LoginHelper.accountModel.isGesture,
                                true))
                    } else if (LoginHelper.accountModel.gesturePaw.isEmpty()) { //本地不存在手势密码，虽然已开启手势密码
                        itemList.add(SystemSettingModel(LanguagesHelper.uiMineGestureUnlock,
                                SystemSettingModel.SplitLineStyle.TOP,
                                SystemSettingModel.OperationType.GESTURE_UNLOCK,
                                LoginHelper.accountModel.isGesture,
                                true))
                        itemList.add(SystemSettingModel(LanguagesHelper.uiMineSettingGesture,
                                SystemSettingModel.SplitLineStyle.BOTTOM,
                                SystemSettingModel.OperationType.GESTURE_SETTING))
                    } else {
                        itemList.add(SystemSettingModel(LanguagesHelper.uiMineGestureUnlock,
                                SystemSettingModel.SplitLineStyle.TOP,
                                SystemSettingModel.OperationType.GESTURE_UNLOCK,
                                LoginHelper.accountModel.isGesture,
                                true))
                        itemList.add(SystemSettingModel(LanguagesHelper.uiMineModifyGesture,
                                SystemSettingModel.SplitLineStyle.BOTTOM,
                                SystemSettingModel.OperationType.GESTURE_MODIFY))
                    }
                }

                // Each picker row is checked when the stored offset equals its value. A stored
                // value outside 0, 5, 10, 15 and 30 leaves every row unchecked. The sign-in page
                // offers only the advance choices.
                SettingType.ATD_GO_TO_WORK_NOTICE -> {
                    itemList.add(SystemSettingModel())

                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineArrivalTimeNotice,
                            SystemSettingModel.SplitLineStyle.SINGLE,
                            SystemSettingModel.OperationType.ARRIVAL_TIME_NOTICE,
                            LoginHelper.accountModel.atdSignInAdvMinute == 0,
                            false))

                    itemList.add(SystemSettingModel())

                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineAdvance5Minutes,
                            SystemSettingModel.SplitLineStyle.TOP,
                            SystemSettingModel.OperationType.ADVANCE_5_MINUTES,
                            LoginHelper.accountModel.atdSignInAdvMinute == 5,
                            false))
                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineAdvance10Minutes,
                            SystemSettingModel.SplitLineStyle.MIDDLE,
                            SystemSettingModel.OperationType.ADVANCE_10_MINUTES,
                            LoginHelper.accountModel.atdSignInAdvMinute == 10,
                            false))
                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineAdvance15Minutes,
                            SystemSettingModel.SplitLineStyle.MIDDLE,
                            SystemSettingModel.OperationType.ADVANCE_15_MINUTES,
                            LoginHelper.accountModel.atdSignInAdvMinute == 15,
                            false))
                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineAdvance30Minutes,
                            SystemSettingModel.SplitLineStyle.BOTTOM,
                            SystemSettingModel.OperationType.ADVANCE_30_MINUTES,
                            LoginHelper.accountModel.atdSignInAdvMinute == 30,
                            false))
                }
                // Mirrors the sign-in page but reads atdSignOutAdvMinute. It also adds a third
                // group of delay choices.
                SettingType.ATD_GO_OFF_WORK_NOTICE -> {
                    itemList.add(SystemSettingModel())

                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineArrivalTimeNotice,
                            SystemSettingModel.SplitLineStyle.SINGLE,
                            SystemSettingModel.OperationType.ARRIVAL_TIME_NOTICE,
                            LoginHelper.accountModel.atdSignOutAdvMinute == 0,
                            false))

                    itemList.add(SystemSettingModel())

                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineAdvance5Minutes,
                            SystemSettingModel.SplitLineStyle.TOP,
                            SystemSettingModel.OperationType.ADVANCE_5_MINUTES,
                            LoginHelper.accountModel.atdSignOutAdvMinute == 5,
                            false))
                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineAdvance10Minutes,
                            SystemSettingModel.SplitLineStyle.MIDDLE,
                            SystemSettingModel.OperationType.ADVANCE_10_MINUTES,
                            LoginHelper.accountModel.atdSignOutAdvMinute == 10,
                            false))
                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineAdvance15Minutes,
                            SystemSettingModel.SplitLineStyle.MIDDLE,
                            SystemSettingModel.OperationType.ADVANCE_15_MINUTES,
                            LoginHelper.accountModel.atdSignOutAdvMinute == 15,
                            false))
                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineAdvance30Minutes,
                            SystemSettingModel.SplitLineStyle.BOTTOM,
                            SystemSettingModel.OperationType.ADVANCE_30_MINUTES,
                            LoginHelper.accountModel.atdSignOutAdvMinute == 30,
                            false))

                    // The delay rows match negative stored offsets, from -5 to -30 minutes.
                    itemList.add(SystemSettingModel())

                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineDelay5Minutes,
                            SystemSettingModel.SplitLineStyle.TOP,
                            SystemSettingModel.OperationType.DELAY_5_MINUTES,
                            LoginHelper.accountModel.atdSignOutAdvMinute == -5,
                            false))
                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineDelay10Minutes,
                            SystemSettingModel.SplitLineStyle.MIDDLE,
                            SystemSettingModel.OperationType.DELAY_10_MINUTES,
                            LoginHelper.accountModel.atdSignOutAdvMinute == -10,
                            false))
                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineDelay15Minutes,
                            SystemSettingModel.SplitLineStyle.MIDDLE,
                            SystemSettingModel.OperationType.DELAY_15_MINUTES,
                            LoginHelper.accountModel.atdSignOutAdvMinute == -15,
                            false))
                    itemList.add(SystemSettingModel(LanguagesHelper.uiMineDelay30Minutes,
                            SystemSettingModel.SplitLineStyle.BOTTOM,
                            SystemSettingModel.OperationType.DELAY_30_MINUTES,
                            LoginHelper.accountModel.atdSignOutAdvMinute == -30,
                            false))
                }
                else -> {
                }
            }
        }

        return itemList
    }

    /**
     * Any result other than RESULT_OK is ignored, so cancelling a child page keeps the current
     * rows. On RESULT_OK the list is rebuilt from accountModel, which picks up values the child
     * may have changed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) return

        if (requestCode == REQUEST_CODE_ATD_REMIND_SETTING || requestCode == REQUEST_CODE_UPDATE_GESTURE) {
            refreshListView()
        }
    }

    /**
     * The deprecation suppression covers startActivityForResult. Both cache actions call
     * refreshListView afterwards, so getItemList recomputes and shows the new cache sizes.
     */
    @Suppress("DEPRECATION")
    private fun systemSettingEvent(model: SystemSettingModel) {
        when (model.operationType) {
            //清除模块数据缓存
            SystemSettingModel.OperationType.CLEAN_CACHE_MODULE -> {
                ModuleHelper.clearModules(this)
                refreshListView()
            }
            //清除图片缓存
            SystemSettingModel.OperationType.CLEAN_CACHE_PICTURE -> {
                ExternalStorageHelper.clearPictureCache(this)
                refreshListView()
            }
            //上班通知
            SystemSettingModel.OperationType.ATTENDANCE_GO_TO_WORK_NOTICE -> {
                // Opens this same activity as the sign-in picker (type 3). Its result comes back
                // under REQUEST_CODE_ATD_REMIND_SETTING.
                val intent = Intent(this, SystemSettingActivity::class.java)
                intent.putExtra(INTENT_EXTRA_SETTING_TYPE, 3)
                startActivityForResult(intent, REQUEST_CODE_ATD_REMIND_SETTING)
            }
            //下班通知
            SystemSettingModel.OperationType.ATTENDANCE_GO_OFF_WORK_NOTICE -> {
                // Opens the sign-out picker (type 4) under the same request code as the sign-in
                // picker.
                val intent = Intent(this, SystemSettingActivity::class.java)
                intent.putExtra(INTENT_EXTRA_SETTING_TYPE, 4)
                startActivityForResult(intent, REQUEST_CODE_ATD_REMIND_SETTING)
            }
            //修改密码
            SystemSettingModel.OperationType.MODIFY_PASSWORD -> startActivity(Intent(this, ModifyPasswordActivity::class.java))
            //手势密码设置
            SystemSettingModel.OperationType.GESTURE_SETTING -> {
                val intent = Intent(this, GesturePasswordActivity::class.java)
                // The SERVICE_TYPE values 2 and 3 are the only difference between this launch and
                // the modify launch below.
                intent.putExtra("SERVICE_TYPE", 2)
                startActivityForResult(intent, REQUEST_CODE_UPDATE_GESTURE)
            }
            //手势密码修改
            SystemSettingModel.OperationType.GESTURE_MODIFY -> {
                val intent = Intent(this, GesturePasswordActivity::class.java)
                intent.putExtra("SERVICE_TYPE", 3)
                startActivityForResult(intent, REQUEST_CODE_UPDATE_GESTURE)
            }
            else -> {}
        }
    }

    /**
     * Posts the offset for the tapped picker row to the employee record, then closes the page. The
     * click listener calls this only on the two picker pages. Any settingType other than the
     * sign-in page selects the sign-out field.
     */
    private fun settingAtdGoToWorkAndGoOffWorkNotice(model: SystemSettingModel) {
        val waitDialog = WaitDialog.showProgressDialog(this, "")

        val params = hashMapOf<String, Any>()
        params["id"] = LoginHelper.accountModel.id

        // For example, tapping DELAY_10_MINUTES on the sign-out page sends atdSignOutAdvMinute =
        // -10 together with the account id.
        val fieldName = when (settingType) {
            SettingType.ATD_GO_TO_WORK_NOTICE -> "atdSignInAdvMinute"
            else -> "atdSignOutAdvMinute"
        }

        // A row whose operation type is not listed adds no offset field, so only the id is posted.
        when (model.operationType) {
            SystemSettingModel.OperationType.ARRIVAL_TIME_NOTICE -> params[fieldName] = 0
            SystemSettingModel.OperationType.ADVANCE_5_MINUTES -> params[fieldName] = 5
            SystemSettingModel.OperationType.ADVANCE_10_MINUTES -> params[fieldName] = 10
            SystemSettingModel.OperationType.ADVANCE_15_MINUTES -> params[fieldName] = 15
            SystemSettingModel.OperationType.ADVANCE_30_MINUTES -> params[fieldName] = 30
            SystemSettingModel.OperationType.DELAY_5_MINUTES -> params[fieldName] = -5
            SystemSettingModel.OperationType.DELAY_10_MINUTES -> params[fieldName] = -10
            SystemSettingModel.OperationType.DELAY_15_MINUTES -> params[fieldName] = -15
            SystemSettingModel.OperationType.DELAY_30_MINUTES -> params[fieldName] = -30
            else -> {}
        }

        // The wait dialog is dismissed first in the callback. accountModel is updated only when
        // the transport succeeds and the response's success flag is true.
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.updateRecordUrl("employee"), params) { s, r ->
            waitDialog.dismiss()
            if (s) {
                val isSuccess = r.parseBoolean("success")
                if (isSuccess) {
                    val isSignIn = settingType == SettingType.ATD_GO_TO_WORK_NOTICE

                    // Writes the same value that was sent into the matching sign-in or sign-out
                    // field. This table and the one above must list the same types with the same
                    // numbers.
                    when (model.operationType) {
                        SystemSettingModel.OperationType.ARRIVAL_TIME_NOTICE -> if (isSignIn) LoginHelper.accountModel.updateAtdSignInAdvMinute(0) else LoginHelper.accountModel.updateAtdSignOutAdvMinute(0)
                        SystemSettingModel.OperationType.ADVANCE_5_MINUTES -> if (isSignIn) LoginHelper.accountModel.updateAtdSignInAdvMinute(5) else LoginHelper.accountModel.updateAtdSignOutAdvMinute(5)
                        SystemSettingModel.OperationType.ADVANCE_10_MINUTES -> if (isSignIn) LoginHelper.accountModel.updateAtdSignInAdvMinute(10) else LoginHelper.accountModel.updateAtdSignOutAdvMinute(10)
                        SystemSettingModel.OperationType.ADVANCE_15_MINUTES -> if (isSignIn) LoginHelper.accountModel.updateAtdSignInAdvMinute(15) else LoginHelper.accountModel.updateAtdSignOutAdvMinute(15)
                        SystemSettingModel.OperationType.ADVANCE_30_MINUTES -> if (isSignIn) LoginHelper.accountModel.updateAtdSignInAdvMinute(30) else LoginHelper.accountModel.updateAtdSignOutAdvMinute(30)
                        SystemSettingModel.OperationType.DELAY_5_MINUTES -> if (isSignIn) LoginHelper.accountModel.updateAtdSignInAdvMinute(-5) else LoginHelper.accountModel.updateAtdSignOutAdvMinute(-5)
                        SystemSettingModel.OperationType.DELAY_10_MINUTES -> if (isSignIn) LoginHelper.accountModel.updateAtdSignInAdvMinute(-10) else LoginHelper.accountModel.updateAtdSignOutAdvMinute(-10)
                        SystemSettingModel.OperationType.DELAY_15_MINUTES -> if (isSignIn) LoginHelper.accountModel.updateAtdSignInAdvMinute(-15) else LoginHelper.accountModel.updateAtdSignOutAdvMinute(-15)
                        SystemSettingModel.OperationType.DELAY_30_MINUTES -> if (isSignIn) LoginHelper.accountModel.updateAtdSignInAdvMinute(-30) else LoginHelper.accountModel.updateAtdSignOutAdvMinute(-30)
                        else -> {}
                    }
                }
            }

            // These three steps run whether or not the update succeeded. Notices are rescheduled,
            // the parent always receives RESULT_OK and refreshes, and no failure message is shown
            // here.
            AdvanceNoticeService.initAdvanceNotice(this)

            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Handles the switch toggles that itemSwitchHandle does not store locally. Operation types
     * without a mapped employee field return before any dialog or request, which is how switches
     * on other rows are ignored.
     */
    private fun updateEmpSettingOfBoolType(isOpen: Boolean, model: SystemSettingModel) {
        val field = when (model.operationType) {
            //考勤提醒
            SystemSettingModel.OperationType.ATTENDANCE_NOTICE -> "atdRemind"
            //考勤提醒声音
            SystemSettingModel.OperationType.ATTENDANCE_NOTICE_SOUND -> "atdVoice"
            //考勤震动
            SystemSettingModel.OperationType.ATTENDANCE_NOTICE_VIBRATION -> "atdShock"
            //开启手势密码
            SystemSettingModel.OperationType.GESTURE_UNLOCK -> "isGesture"
            else -> return
        }

        // The flag is posted with the account id, under the field chosen above, to the same
        // employee update URL that the offset pickers use.
        val url = UrlHelper.updateRecordUrl("employee")
        val params = mutableMapOf<String, Any>()
        params["id"] = LoginHelper.accountModel.id
        params[field] = isOpen

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        // accountModel changes only when the transport succeeds and the response's success flag is
        // true.
        HttpRequestHelper.requestOfBgThreadPost(url, params) { s, r ->
            waitDialog.dismiss()
            if (s && r.parseBoolean("success")) {
                // The three attendance flags also reschedule notices through AdvanceNoticeService.
                // The gesture flag only updates accountModel.
                when (model.operationType) {
                    //考勤提醒
                    SystemSettingModel.OperationType.ATTENDANCE_NOTICE -> {
                        LoginHelper.accountModel.updateAtdRemind(isOpen)

                        AdvanceNoticeService.initAdvanceNotice(this)
                    }
                    //考勤提醒声音
                    SystemSettingModel.OperationType.ATTENDANCE_NOTICE_SOUND -> {
                        LoginHelper.accountModel.updateAtdVoice(isOpen)

                        AdvanceNoticeService.initAdvanceNotice(this)
                    }
                    //考勤震动
                    SystemSettingModel.OperationType.ATTENDANCE_NOTICE_VIBRATION -> {
                        LoginHelper.accountModel.updateAtdShock(isOpen)

                        AdvanceNoticeService.initAdvanceNotice(this)
                    }
                    //开启手势密码
                    SystemSettingModel.OperationType.GESTURE_UNLOCK -> {
                        LoginHelper.accountModel.updateIsGesture(isOpen)
                    }
                    else -> {
                    }
                }

                // Rebuilding the list reflects the new state. For example, turning atdRemind on
                // adds the sound, vibration and offset rows, and turning isGesture on adds the
                // gesture setting or modify row.
                refreshListView()
            } else {
                // On failure accountModel is left unchanged. The server's msg is shown, or the
                // generic request-failure text when msg is empty.
                val errorMessage = r.parseString("msg")
                Global.showMessage(if (errorMessage.isEmpty()) LanguagesHelper.errorRequestDataFailure else errorMessage)
            }
        }
    }

    /**
     * initEnterData maps each extra value to a constant explicitly, so reordering these constants
     * does not change how the extra is decoded.
     */
    enum class SettingType {
        /** 系统设置  */
        SYSTEM_SETTING,
        /** 安全中心  */
        SECURE_CENTER,
        /** 上班考勤提醒设置  */
        ATD_GO_TO_WORK_NOTICE,
        /** 下班考勤提醒设置  */
        ATD_GO_OFF_WORK_NOTICE
    }
}
