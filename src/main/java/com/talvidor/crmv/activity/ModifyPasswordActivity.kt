/*
 * Lets the user change the account password, or, in reset mode, set a new one while the old one is
 * filled in and locked. onCreate binds the views, reads the reset flag from the intent, then sets
 * up the title bar and the three input fields. Each field shows its label as grey text inside
 * itself until it gets focus. The title bar's right action runs submitPassword. It treats any
 * field still showing its label as empty, checks the inputs locally and posts them. On success it
 * saves the new password into the stored login params, logs out and closes; on failure it shows a
 * message.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.PatternMatchHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.WaitDialog

class ModifyPasswordActivity : Activity() {

    private var titleView: CustomTitleView? = null
    /**
     * Both handlers are kept as fields so the same lambda instances are handed to bindBack and
     * bindRight in initTitleView.
     */
    private val titleViewBackHandle = { onBackPressed() }
    private val titleViewRightHandle = { submitPassword() }

    private var oldPasswordEditText: EditText? = null
    private var newPasswordEditText: EditText? = null
    private var confirmNewPasswordEditText: EditText? = null

    /**
     * Read by initTitleView, initEditRegion, onBackPressed and submitPassword, so it must be set
     * before those run.
     */
    private var isResetPaw = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_password)
        // Order matters: views must be found before they are configured, and initEnterData must
        // set isResetPaw before the title and fields read it.
        initInjectViews()
        initEnterData()
        initTitleView()
        initEditRegion()
    }

    private fun initInjectViews() {
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        oldPasswordEditText = findViewById<View>(R.id.old_password_edit_text) as? EditText
        newPasswordEditText = findViewById<View>(R.id.new_password_edit_text) as? EditText
        confirmNewPasswordEditText = findViewById<View>(R.id.confirm_new_password_edit_text) as? EditText
    }

    private fun initEnterData() {
        // With no intent the flag keeps its default of false, giving ordinary modify mode.
        if (intent == null) {
            return
        }

        isResetPaw = intent.getBooleanExtra(INTENT_EXTRA_IS_RESET_PASSWORD, false)
    }

    private fun initTitleView() {
        if (isResetPaw) {
            // In reset mode the back area is hidden, and onBackPressed also ignores presses.
            titleView?.hideBackLayout(true)
        }

        titleView?.setTitle(if (isResetPaw) LanguagesHelper.uiMineResetPassword else LanguagesHelper.uiMineModifyPassword)
        titleView?.setRightTitle(LanguagesHelper.operationSubmit)
        titleView?.bindBack(titleViewBackHandle)
        titleView?.bindRight(titleViewRightHandle)
    }

    private fun initEditRegion() {

        // oldPaw
        oldPasswordEditText?.setTextColor(resources.getColor(R.color.filter_item_custom_date_placeholder_color))
        oldPasswordEditText?.setText(LanguagesHelper.uiMineOldPassword)
        oldPasswordEditText?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                oldPasswordEditText?.setTextColor(Color.BLACK)
                // Clears the text only when it still equals the label, so a password the user
                // already typed is kept.
                if (oldPasswordEditText?.text.toString() == LanguagesHelper.uiMineOldPassword) {
                    oldPasswordEditText?.setText("")
                }
                // The password type is applied only while focused, so the label stays readable
                // when the field is empty and unfocused.
                oldPasswordEditText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                // Restores the label only when the user left the field empty; typed text stays
                // masked.
                if (oldPasswordEditText?.text.toString().isEmpty()) {
                    oldPasswordEditText?.setTextColor(resources.getColor(R.color.filter_item_custom_date_placeholder_color))
                    oldPasswordEditText?.setText(LanguagesHelper.uiMineOldPassword)
                    oldPasswordEditText?.inputType = InputType.TYPE_CLASS_TEXT
                }
            }
        }
        // This runs after the label was set above and replaces it. The field is disabled, so its
        // content, the stored account password, is submitted as is.
        if (isResetPaw) {
            oldPasswordEditText?.setTextColor(Color.BLACK)
            oldPasswordEditText?.setText(LoginHelper.accountPaw)
            oldPasswordEditText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            oldPasswordEditText?.isEnabled = false
        }

        // newPaw
        newPasswordEditText?.setTextColor(resources.getColor(R.color.filter_item_custom_date_placeholder_color))
        newPasswordEditText?.setText(LanguagesHelper.uiMineNewPassword)
        newPasswordEditText?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                newPasswordEditText?.setTextColor(Color.BLACK)
                if (newPasswordEditText?.text.toString() == LanguagesHelper.uiMineNewPassword) {
                    newPasswordEditText?.setText("")
                }
                newPasswordEditText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                if (newPasswordEditText?.text.toString().isEmpty()) {
                    newPasswordEditText?.setTextColor(resources.getColor(R.color.filter_item_custom_date_placeholder_color))
                    newPasswordEditText?.setText(LanguagesHelper.uiMineNewPassword)
                    newPasswordEditText?.inputType = InputType.TYPE_CLASS_TEXT
                }
            }
        }

        // confirm newPaw
        confirmNewPasswordEditText?.setTextColor(resources.getColor(R.color.filter_item_custom_date_placeholder_color))
        confirmNewPasswordEditText?.setText(LanguagesHelper.uiMineConfirmNewPassword)
        confirmNewPasswordEditText?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                confirmNewPasswordEditText?.setTextColor(Color.BLACK)
                if (confirmNewPasswordEditText?.text.toString() == LanguagesHelper.uiMineConfirmNewPassword) {
                    confirmNewPasswordEditText?.setText("")
                }
                confirmNewPasswordEditText?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                if (confirmNewPasswordEditText?.text.toString().isEmpty()) {
                    confirmNewPasswordEditText?.setTextColor(resources.getColor(R.color.filter_item_custom_date_placeholder_color))
                    confirmNewPasswordEditText?.setText(LanguagesHelper.uiMineConfirmNewPassword)
                    confirmNewPasswordEditText?.inputType = InputType.TYPE_CLASS_TEXT
                }
            }
        }
    }

    /**
     * Blocks both the system back key and the title back handler, which routes here, while in
     * reset mode.
     */
    override fun onBackPressed() {
        if (isResetPaw) {
            return
        }
        super.onBackPressed()
    }

    private fun submitPassword() {
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(oldPasswordEditText?.windowToken, 0)

        // For example, if the new-password field still shows its label, newPaw becomes "" and
        // validatePassword reports it as empty rather than sending the label text.
        val oldPaw = if (oldPasswordEditText?.text.toString() == LanguagesHelper.uiMineOldPassword) "" else oldPasswordEditText?.text.toString()
        val newPaw = if (newPasswordEditText?.text.toString() == LanguagesHelper.uiMineNewPassword) "" else newPasswordEditText?.text.toString()
        val confirmNewPaw = if (confirmNewPasswordEditText?.text.toString() == LanguagesHelper.uiMineConfirmNewPassword) ""
        else confirmNewPasswordEditText?.text.toString()

        // Nothing is sent and no dialog is shown when a check fails; validatePassword has already
        // shown the reason.
        if (!validatePassword(oldPaw, newPaw, confirmNewPaw)) {
            return
        }

        val url = UrlHelper.getModifyPasswordUrl()
        val params = LinkedHashMap<String, Any>()
        params["oldPassword"] = oldPaw
        params["newPassword"] = newPaw
        params["confirmNewPassword"] = confirmNewPaw
        // moduleId is a fixed value sent with every request from this screen.
        params["moduleId"] = "employee"

        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, result ->
            waitDialog.dismiss()

            // The request must succeed and the response's "success" field must parse as true;
            // anything else counts as a failure.
            if (success && result.parseBoolean("success")) {
                val loginParam = SharedPreferencesHelper.getLoginParam(this)
                // Copies the saved params so only "password" is replaced and other keys are kept.
                // If nothing was saved, the map holds just the password.
                val newLoginParam = loginParam?.toMutableMap() ?: mutableMapOf()
                newLoginParam["password"] = newPaw
                SharedPreferencesHelper.putLoginParam(this, newLoginParam)
                // The new password is saved before logout, so the stored login params already hold
                // it afterwards.
                LoginHelper.logout(this)
                finish()
            } else {
                // If the response has an empty "msg", the generic localized failure text is shown
                // instead.
                val msg = result.parseString("msg")
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorModifyPasswordFailure else msg)
            }
        }
    }

    /**
     * The checks run in order and stop at the first failure, showing one message. For example, an
     * old password, "a" and "b" fail the format check before the mismatch check whenever "a" does
     * not match the pattern. The format check applies only to newPaw.
     */
    private fun validatePassword(oldPaw: String, newPaw: String, confirmPaw: String): Boolean {
        if (oldPaw.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintOldPasswordCanNotBeEmpty)
            return false
        }

        if (newPaw.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintNewPasswordCanNotBeEmpty)
            return false
        }

        if (confirmPaw.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintConfirmNewPasswordCanNotBeEmpty)
            return false
        }

        if (!PatternMatchHelper.matchPassword(newPaw)) {
            Global.showMessage(LanguagesHelper.hintNewPasswordFormatError)
            return false
        }

        if (newPaw != confirmPaw) {
            Global.showMessage(LanguagesHelper.hintConfirmNewPasswordFailure)
            return false
        }

        return true
    }

    companion object {
        /**
         * Callers set this boolean extra to true to open the screen in reset mode; if it is
         * missing, the value read is false.
         */
        const val INTENT_EXTRA_IS_RESET_PASSWORD = "IS_RESET_PASSWORD"
    }
}
