/*
 * Checks the installed version against the latest one the server publishes, and shows a dialog
 * that can open the download when the server's version is newer. testVersionNumber records both
 * version names in the shared fields and posts the request. It compares the versions with
 * compareVersions only if both names reduce to a number (dots removed, first three digits kept).
 * When the installed version is current, a notice appears only if the caller is
 * VersionInfoActivity.
 */
package com.talvidor.crmv.helper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

import com.talvidor.crmv.Global
import com.talvidor.crmv.activity.VersionInfoActivity
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.widget.view.AlertDialog

import org.json.JSONObject

object UpgradeAppHelper {
    /**
     * Installed version name from the last check, dots kept; empty until testVersionNumber runs
     * with a non-null name.
     */
    var localVersionStr = ""
    /**
     * Set before any numeric check, so it holds the server's version even when no dialog appears.
     */
    var newVersionStr = ""

    fun testVersionNumber(context: Context) {
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        if (versionName != null) {
            var localVersionString: String = versionName
            // Keeps the unmodified local name; the local copy is stripped for a numeric check later.
            localVersionStr = localVersionString

            val url = "http://cloud.example/appVersion/newApp?edition=106&platform=Android"
            HttpRequestHelper.requestOfPost(url, null) { success: Boolean, data: JSONObject ->
                if (success && data.parseBoolean("success")) {
                    var netVersion = data.parseString("data.version")
                    newVersionStr = netVersion

                    // 去掉版本号中的点，并只取前三位，检查是否为数字
                    while (localVersionString.contains(".")) {
                        localVersionString = localVersionString.replace(".", "")
                    }
                    // For example "1.2.10" becomes "1210" and then "121"; this prefix only gates
                    // the comparison below and is not what gets compared.
                    if (localVersionString.length > 3) {
                        localVersionString = localVersionString.substring(0, 3)
                    }
                    localVersionString.toIntOrNull()?.let {
                        // 判断最新版本与当前版本是否一致
                        while (netVersion.contains(".")) {
                            netVersion = netVersion.replace(".", "")
                        }
                        if (netVersion.length > 3) {
                            netVersion = netVersion.substring(0, 3)
                        }
                        netVersion.toIntOrNull()?.let {
                            // 当前版本小于最新版本
                            if (compareVersions(data.parseString("data.version"), versionName) > 0) {
                                // 弹出窗口提示更新
                                val version = data.parseString("data.version")
                                val remark = data.parseString("data.remark")
                                val message = "${LanguagesHelper.remindVersionUpdateMessage(version)}\n$remark"
                                alertUpgradeApp(context, message)
                            } else {
                                // 是最新版本提示，在VersionInfoActivity有效
                                if (context is VersionInfoActivity) {
                                    Global.showMessage(LanguagesHelper.hintItIsTheLatestVersion)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares number by number, counting unparsable and missing trailing parts as 0: "1.10" vs
     * "1.9" is positive since 10 > 9, and "1.2" vs "1.2.0" gives 0.
     */
    private fun compareVersions(a: String, b: String): Int {
        val pa = a.split(".").map { it.toIntOrNull() ?: 0 }
        val pb = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    private fun alertUpgradeApp(context: Context, msg: String) {
        val dialog = AlertDialog(context).builder()
            .setTitle(LanguagesHelper.remindUpdateRemind)
            .setMsg(msg)
        // The empty listener records nothing, so the next check prompts again.
        dialog.setNegativeButton(LanguagesHelper.remindNotUpdateForNow, View.OnClickListener {  })
        dialog.setPositiveButton(LanguagesHelper.remindUpdateForNow, View.OnClickListener {
            // Hands the download address to whatever app handles ACTION_VIEW.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/store/Android/106/new/upcrm.apk"))
            context.startActivity(intent)
        })
        dialog.show()
    }
}
