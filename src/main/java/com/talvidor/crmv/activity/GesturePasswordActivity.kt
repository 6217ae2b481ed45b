/*
 * Runs a gesture-pattern screen in one of three modes taken from the launching intent: unlock by
 * matching the cached pattern, set a new pattern by drawing it twice, or modify by matching the
 * old pattern first and then following the set flow. Callbacks bound on the view send each
 * finished pattern to a dispatcher that calls the handler for the current mode, and fields on the
 * activity track failures, the first draw and whether the old pattern passed. A forgotten pattern
 * opens a dialog that checks the account password. A confirmed new pattern is posted to the server
 * and then cached on the account.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.widget.EditText
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.views.GesturePasswordView
import com.talvidor.crmv.widget.WaitDialog

class GesturePasswordActivity : Activity() {

    /**
     * 页面的服务类型
     */
    enum class ServiceType {
        UNLOCK, SETTING, MODIFY
    }

    private var gesturePasswordView: GesturePasswordView? = null

    /**
     * Counts wrong unlock draws; the limit of 5 is checked both before and after each comparison.
     */
    private var unlockFailureTimes = 0

    private var serviceType = ServiceType.UNLOCK
    private var isOnlyUnlock = false
    /**
     * First draw in the set flow; null means the next draw is treated as the first one.
     */
    private var lastGestureResult: String? = null
    /**
     * Becomes true once the old pattern matches in MODIFY mode and is never reset, so later draws
     * go to the set flow.
     */
    private var previousPawValidate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_gesture_password)

        // Views must be found before callbacks are bound, and the mode must be read before the
        // view's title is chosen.
        initInjectViews()
        initEnterData()
        initGesturePasswordView()
    }

    private fun initInjectViews() {
        gesturePasswordView = findViewById(R.id.gesture_password_view) as? GesturePasswordView
    }

    private fun initEnterData() {
        val intent = intent ?: return
        // A missing extra yields 0, so, like any value other than 1 to 3, it falls back to UNLOCK;
        // for example, 2 gives SETTING.
        serviceType = when (intent.getIntExtra(INTENT_EXTRA_SERVICE_TYPE, 0)) {
            1 -> ServiceType.UNLOCK
            2 -> ServiceType.SETTING
            3 -> ServiceType.MODIFY
            else -> ServiceType.UNLOCK
        }
        isOnlyUnlock = intent.getBooleanExtra(INTENT_EXTRA_IS_ONLY_UNLOCK, false)
    }

    private fun initGesturePasswordView() {
        gesturePasswordView?.bindCompleteGesture(gesturePasswordViewCompleteHandle)
        gesturePasswordView?.bindForgetGesture(gesturePasswordViewForgetGestureHandle)
        gesturePasswordView?.bindChangeAccount(gesturePasswordViewChangeAccountHandle)

        when (serviceType) {
            ServiceType.UNLOCK -> {
                if (!isOnlyUnlock) {
                    gesturePasswordView?.isUnlock = true
                }
                gesturePasswordView?.setTitle(LanguagesHelper.uiGesturePasswordPleaseInputGesturePassword)
            }
            ServiceType.SETTING ->
            {
                gesturePasswordView?.setTitle(LanguagesHelper.uiGesturePasswordPleaseInputNewGesturePassword)
            }
            ServiceType.MODIFY ->
            {
                gesturePasswordView?.setTitle(LanguagesHelper.uiGesturePasswordPleaseInputOldGesturePassword)
            }
        }
    }

    override fun onBackPressed() {
        // In UNLOCK mode the back press is ignored, so the screen stays open until the pattern or
        // the password dialog closes it.
        if (serviceType != ServiceType.UNLOCK) {
            super.onBackPressed()
        }
    }

    /** 手势密码完成*/
    private val gesturePasswordViewCompleteHandle = { result: String ->

        when (serviceType) {
            ServiceType.UNLOCK -> completeGestureOfUnlock(result)

            ServiceType.SETTING -> completeGestureOfSetting(result)

            ServiceType.MODIFY -> completeGestureOfModify(result)
        }
    }

    private fun completeGestureOfUnlock(result: String) {
        if (result.isEmpty()) return

        // After five failures, any further draw reopens the forget dialog without comparing the
        // pattern again.
        if (unlockFailureTimes == 5) {
            gesturePasswordViewForgetGestureHandle()
            return
        }

        if (LoginHelper.accountModel.gesturePaw == result) {
            finish()
        } else {
            unlockFailureTimes++

            gesturePasswordView?.setTitle(LanguagesHelper.uiGesturePasswordValidateGestureWarning((5 - unlockFailureTimes).toString()),
                    Color.RED)

            if (unlockFailureTimes == 5) {
                gesturePasswordViewForgetGestureHandle()
            }
        }
    }

    private fun completeGestureOfSetting(result: String) {
        if (result.isEmpty()) return

        if (lastGestureResult == null) {
            lastGestureResult = result

            gesturePasswordView?.setTitle(LanguagesHelper.uiGesturePasswordPleaseReinputNewGesturePassword)
        } else {
            // On a mismatch the first draw is discarded, so the user has to draw the pattern twice
            // again; the prompt comes back after 1000 ms.
            if (lastGestureResult != result) {
                lastGestureResult = null

                gesturePasswordView?.setTitle(LanguagesHelper.uiGesturePasswordSettingGestureWarning,
                        Color.RED)

                Handler().postDelayed({
                    gesturePasswordView?.setTitle(LanguagesHelper.uiGesturePasswordPleaseInputNewGesturePassword)
                }, 1000)
            } else {
                // 更新手势密码
                updateGesture(result)
            }
        }
    }

    private fun completeGestureOfModify(result: String) {
        if (result.isEmpty()) return

        // Once the old pattern has been verified, a new pattern needs two matching draws, the same
        // as in SETTING mode.
        if (previousPawValidate) {
            completeGestureOfSetting(result)
            return
        }

        // If no pattern is cached, any draw is accepted as the old one.
        if (LoginHelper.accountModel.gesturePaw.isNotEmpty() && LoginHelper.accountModel.gesturePaw != result) {
            gesturePasswordView?.setTitle(LanguagesHelper.uiGesturePasswordModifyGestureWarning,
                    Color.RED)

            Handler().postDelayed({
                gesturePasswordView?.setTitle(LanguagesHelper.uiGesturePasswordPleaseInputOldGesturePassword)
            }, 1000)
        } else {
            previousPawValidate = true

            gesturePasswordView?.setTitle(LanguagesHelper.uiGesturePasswordPleaseInputNewGesturePassword)
        }
    }

    /** 忘记手势密码*/
    private val gesturePasswordViewForgetGestureHandle: () -> Unit = {
        val inputedPassword = EditText(this@GesturePasswordActivity)
        inputedPassword.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT

        AlertDialog.Builder(this)
                .setTitle(LanguagesHelper.remindAlert)
                .setMessage(LanguagesHelper.remindForgetGestureMessage)
                .setView(inputedPassword)
                .setPositiveButton(LanguagesHelper.remindConfirm) { dialog, which ->
                    val passwordInputed = inputedPassword.text.toString()
                    // With an empty entry nothing happens, although the positive button still
                    // closes the dialog.
                    if (passwordInputed.isEmpty()) return@setPositiveButton;

                    if (LoginHelper.accountPaw == passwordInputed) {
                        accountPawValidateSuccess()
                    } else {
                        // For a wrong password, the normal lock screen logs the user out, while
                        // the only-unlock screen just shows a message.
                        if (!this@GesturePasswordActivity.isOnlyUnlock) {
                            gesturePasswordViewChangeAccountHandle()
                        } else {
                            Global.showMessage(LanguagesHelper.hintAccountPasswordValidateFailure)
                        }
                    }
                }
                .show()
    }

    /** 切换用户*/
    private val gesturePasswordViewChangeAccountHandle = {
        SharedPreferencesHelper.putLoginParam(this@GesturePasswordActivity, mapOf())

        setResult(Activity.RESULT_OK, Intent().apply {
            putExtra("IS_LOGOUT", true)
        })
        finish()
    }

    companion object {
        const val INTENT_EXTRA_SERVICE_TYPE = "SERVICE_TYPE"

        const val INTENT_EXTRA_IS_ONLY_UNLOCK = "IS_ONLY_UNLOCK"
    }

    /**
     * Sends the employee id and the new pattern as a record update while a wait dialog blocks the
     * screen.
     */
    private fun updateGesture(result: String) {
        val url = UrlHelper.updateRecordUrl("employee")
        val params = mutableMapOf<String, Any?>()
        params.put("id", LoginHelper.accountModel.id)
        params.put("gesture", result)

        val dialog = WaitDialog.showProgressDialog(this@GesturePasswordActivity,"")

        HttpRequestHelper.requestOfBgThreadPost(url, params, { success, mobileResult ->
            dialog.dismiss()
            // Both the request itself and the response's success field must be true before the
            // local pattern is changed.
            if (success && mobileResult.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)

                // 更新本地缓存的手势密码
                LoginHelper.accountModel.updateGesturePaw(result)
            } else {
                // 提示设置手势密码失败
                Global.showMessage(LanguagesHelper.errorGesturePasswordSettingFailure)
            }

            // The screen returns RESULT_OK and closes whether or not the update worked.
            setResult(Activity.RESULT_OK);
            finish()
        })
    }

    /**
     * Clears the cached pattern first, then posts an empty pattern to the server and ignores the
     * reply; the screen closes without waiting for the request.
     */
    fun accountPawValidateSuccess() {
        LoginHelper.accountModel.updateGesturePaw("")

        // 清空手势密码
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.updateRecordUrl("employee"), mapOf(
                "id" to LoginHelper.accountModel.id,
                "gesture" to ""
        ), { _, _ -> })
        finish()
    }
}
