/*
 * Decides at startup whether the user goes to the main screen or the login screen by trying an
 * automatic login. Credentials come from deep-link query parameters, or from saved preferences
 * when those are absent. A login-test request supplies the encryption type, and then
 * LoginHelper.login runs. enterMain and enterLogin share the endLaunch flag, so whichever of the
 * login callback or the three-second fallback runs first decides the route. onStop runs hijacking
 * checks on a background thread and can show a warning toast.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.util.AntiHijackingUtil
import org.json.JSONObject
import java.util.LinkedHashMap

class LaunchActivity : Activity() {
    /**
     * Set once navigation has happened, so a later call from the other path (network callback or
     * delayed fallback) does nothing.
     */
    private var endLaunch = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (this.isRepeatLaunch) {
            finish()
            return
        }
        this.setContentView(R.layout.activity_launch)
        this.login()
    }


    private val isRepeatLaunch: Boolean
        get() {
            // True when the launcher starts the app while its task already exists; finishing at
            // once returns the user to that task instead of opening a second launch screen.
            if (!this.isTaskRoot && this.intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                if (this.intent.action == Intent.ACTION_MAIN) {
                    return true
                }
            }
            return false
        }

    override fun onStop() {
        super.onStop()
        // The checks run off the main thread, and the toast is posted back through the main
        // looper.
        object : Thread() {
            override fun run() {
                super.run()
                val checkActivity = AntiHijackingUtil.checkActivity(applicationContext)
                val isHome = AntiHijackingUtil.isHome(applicationContext)
                val isReflectScreen = AntiHijackingUtil.isReflectScreen(applicationContext)
                // The warning appears only when all three checks return false.
                if (!checkActivity && !isHome && !isReflectScreen) {
                    val appName = resources.getString(R.string.app_name)
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(
                            applicationContext,
                            "LaunchActivity 启动页面已被切换，请注意防范信息泄露！", Toast.LENGTH_LONG
                        ).show()
                    }

                }
            }
        }.start()
    }
    private fun login() {
        val loginBody = this.loginParameters
        if (null == loginBody) {
            this.enterLogin()
            return
        }
        HttpRequestHelper.requestOfPost(UrlHelper.getLoginTestUrl(), null, { _: Boolean, testData: JSONObject ->
            LoginHelper.encryptionType = testData.parseInt("encryType")
            LoginHelper.login(this@LaunchActivity, loginBody, { success: Boolean, _: String ->
                if (success && !LoginHelper.accountModel.firstLogin) {
                    this.enterMain()
                } else {
                    this.enterLogin()
                }
            })
        })
        // Fall back to the login screen if auto-login has not finished within three seconds
        Handler().postDelayed({ this.enterLogin() }, 3000)
        return
    }

    private val loginParameters: Map<String, Any?>?
        get() {
            val userId = intent?.data?.getQueryParameter("userId");
            val loginName = intent?.data?.getQueryParameter("account");
            val password = intent?.data?.getQueryParameter("password");
            // All three query parameters are required; otherwise the stored parameters are used,
            // and a null result sends login() straight to enterLogin.
            if (userId != null && loginName != null && password != null) {
                val parameters:MutableMap<String, Any> = LinkedHashMap();
                parameters["userId"] = userId
                parameters["account"] = loginName
                parameters["password"] = password
                parameters["loginKind"] = 2
                parameters["clentType"] = "android"
                parameters["mac"] = DeviceHelper.getUniqueIndication(contentResolver)
                // For example, model "Pixel" and app version "3.1" give "Pixel-v3.1".
                parameters["model"] = DeviceHelper.getDeviceModel() + "-v" + DeviceHelper.getAppVersion(this@LaunchActivity)
                return parameters
            }
            return SharedPreferencesHelper.getLoginParam(applicationContext)
        }

    internal fun enterMain() {
        if (this.endLaunch) {
            return
        }
        this.startActivity(Intent(this, MainActivity::class.java))
        this.finish()
        // finish() does not stop this method, so the flag is what blocks any later enterMain or
        // enterLogin call.
        this.endLaunch = true
    }

    internal fun enterLogin() {
        if (this.endLaunch) {
            return
        }
        this.startActivity(Intent(this, LoginActivity::class.java))
        this.finish()
        this.endLaunch = true
    }

}
