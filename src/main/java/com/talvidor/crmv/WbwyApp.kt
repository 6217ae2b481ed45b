/*
 * Sets up the process when the app starts: it stores itself for getInstance, initialises xUtils
 * and the local tables, restores a saved service address and starts ANR reporting. The map and
 * push SDKs start only when initbaiDu or initJPush is called.
 */
package com.talvidor.crmv

import android.app.Application
import cn.jpush.android.api.JPushInterface
import com.baidu.mapapi.SDKInitializer
import com.github.anrwatchdog.ANRWatchDog
import com.talvidor.crmv.handlers.CrashHandler
import com.talvidor.crmv.helper.SQLiteHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.listener.QXConnectionListener
import org.xutils.x
import java.io.File

class WbwyApp : Application() {
    companion object {
        /**
         * Set in onCreate; calling getInstance before then throws, because the lateinit field is
         * still unset.
         */
        private lateinit var instance: WbwyApp

        @JvmStatic
        fun getInstance(): WbwyApp = instance

        @JvmStatic
        var mQXConnectionListener: QXConnectionListener? = null
    }

    override fun onCreate() {
        super.onCreate()
        // Stored first, so code run by the later steps (Global.showMessage, for one) can already
        // reach the instance.
        instance = this
        x.Ext.init(this)
        SQLiteHelper.initCreateTable(this)
        // 用户设置过的服务地址
        SharedPreferencesHelper.getServiceAddress(this)?.let { UrlHelper.serviceAddress = it }
        val crashHandler = CrashHandler(this, File(getExternalFilesDir(null), "log"))
        // ANR reports go to the same CrashHandler, which is given the "log" folder under the app's
        // external files directory.
        ANRWatchDog().setANRListener(crashHandler).start()
    }

    /**
     * 百度地图, 同意隐私政策后调用
     */
    fun initbaiDu() {
        SDKInitializer.initialize(this)
    }

    fun initJPush() {
        JPushInterface.init(this)
    }
}
