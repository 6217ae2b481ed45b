/*
 * Handles login and logout for the app account, along with the push and chat services tied to it.
 * login posts the credentials, hashing the password when needed, and on success stores the account
 * model. It then runs the private setup steps in order: saving the credentials, syncing the push
 * alias and tags, signing in to the chat service with the saved password, choosing the file
 * address and loading local settings. logout leaves the current activity for the login screen and
 * clears the same state on a background thread. accountModel and accountPaw are the shared state
 * these steps read.
 */
package com.talvidor.crmv.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import com.talvidor.crmv.WbwyApp
import com.talvidor.crmv.activity.ExperienceLoginActivity
import com.talvidor.crmv.activity.LoginActivity
import com.talvidor.crmv.dataModels.LoginAccountModel
import com.talvidor.crmv.listener.QXConnectionListener
import com.talvidor.crmv.service.AdvanceNoticeService
import com.talvidor.crmv.store.AddressBookStore
import org.json.JSONObject
import java.util.Locale

object LoginHelper {

    /**
     * A value of 1 makes login send the MD5 of the lowercased password instead of the plain text;
     * any other value sends the password unchanged.
     */
    var encryptionType = 0

    /**
     * Starts as a model over an empty JSON object; it is replaced on each successful login and
     * reset the same way on logout.
     */
    var accountModel = LoginAccountModel(JSONObject())

    /**
     * Password from the last successful login, used to sign in to the chat service; cleared on
     * logout.
     */
    var accountPaw = ""

    fun login(context: Context, parameters: Map<String, Any?>, response: (success: Boolean, info: String) -> Unit) {
        val url = UrlHelper.getLoginUrl()
        val pwd = parameters["password"]?.toString() ?: ""
        val p = parameters.toMutableMap()
        // If hashing yields null, the unhashed password is sent instead.
        if (encryptionType == 1) {
            //需要进行md5加密
            p["password"] = pwd.toLowerCase(Locale.ROOT).toMD5() ?: pwd
        }
        // Success needs both a completed request and a true "success" field in the reply.
        // Otherwise the reply's "msg" is reported, or a default message when it is empty.
        HttpRequestHelper.requestOfPost(url, p) { success, data ->
            if (success && JSONHelper.parseBoolean(data, "success")) {
                // Assigned first because the following steps read the push, chat and file fields
                // from it.
                accountModel = LoginAccountModel(data)
                //将帐号信息保存到本地
                setLoginAccount(context, parameters)
                //将极光推送的相关参数进行同步
                setJPushTags(context, accountModel.jpushAlias, accountModel.jpushTags)
                //登陆环信
                loginEasemob(context, accountModel.qxUid, accountPaw)
                //写入文件地址针对外网添加参数
                setFileUrl(accountModel.fileUrl, accountModel.localFileUrl)
                //读取本地配置
                obtainLocalSetup(context)
                // The caller's success callback is invoked from the translation-load callback. The
                // module, notice and dictionary loads below start without waiting for it.
                LanguagesHelper.loadTranslateData {
                    response(true, "登陆成功")
                }
                ModuleHelper.initModuleCache(context)
                AdvanceNoticeService.initAdvanceNotice(context)
                CacheDataDictHelper.loadCacheDataDict()
                CacheDataDictHelper.loadExpressCompany()
            } else {
                var msg = JSONHelper.parseString(data, "msg")
                if (msg.isEmpty()) {
                    msg = "登陆失败"
                }
                response(false, msg)
            }
        }
    }

    fun logout(context: Context) {
        // Navigation happens only for an Activity context; the cleanup below runs for any context.
        if (context is Activity) {
            val intent = Intent(context, LoginActivity::class.java)
            context.startActivity(intent)
            context.finish()
        }
        // Cleanup runs on a new thread, so accountModel and accountPaw may briefly still hold the
        // old account after logout returns.
        Thread(Runnable {
            // 通知服务器注销
            val logoutUrl = UrlHelper.getLogoutUrl()
            val logoutParam = HashMap<String, Any>()
            logoutParam["loginKind"] = 2
            logoutParam["clentType"] = "android"
            // The logout reply is ignored; local state is cleared after the call regardless of its
            // outcome.
            HttpRequestHelper.requestOfPost(logoutUrl, logoutParam) { _, _ ->

            }
            // 清除所有本地缓存的账号数据
            setJPushTags(context, "", ArrayList<String>())
            ModuleHelper.clearModules(context)
            EMClient.getInstance().logout(true)
            accountModel = LoginAccountModel(JSONObject())
            accountPaw = ""

            System.gc()
        }).start()
    }

    /**
     * 将登陆的用户名和密码保存到本地
     */
    private fun setLoginAccount(context: Context, parameters: Map<String, Any?>) {
        //将登陆的用户名和密码进行保存(在登陆页面登陆才需要进行相关操作)
        if (context is LoginActivity) {
            //先读取上次保存的登陆参数，再保存本次的登陆参数
            val loginParam = SharedPreferencesHelper.getLoginParam(context)
            // The previous parameters are read before saving so the checks below can detect a
            // switch of account.
            SharedPreferencesHelper.putLoginParam(context, parameters)

            // The checks run in order. A different stored email clears the cache. Otherwise, when
            // a userId and account are stored, a change in either one clears it. Example: stored
            // email a with new email b clears at once, without comparing user ids.
            if (loginParam != null && loginParam["email"] != null && loginParam["email"] != parameters["email"]) {
                //如果本地登陆的模式和即将登陆的邮箱地址不一致
                //则认为是切换登陆，需要先清理一下本地缓存，避免冲突
                clearLocalCache(context)
            } else if (loginParam != null && loginParam["userId"] != null && loginParam["account"] != null) {
                if (loginParam["userId"] != parameters["userId"] || loginParam["account"] != parameters["account"]) {
                    //如果本地登陆的用户名和即将登陆的用户名不一致
                    //则认为是切换登陆，需要先清理一下本地缓存，避免冲突
                    clearLocalCache(context)
                }
            }
        } else if (context is ExperienceLoginActivity) {
            //如果是体验账号登陆则每次都清理缓存
            clearLocalCache(context)
        }
        // Taken from the original parameters, so accountPaw holds the password as entered even
        // when the request sent its hash. This runs before loginEasemob, which reads it.
        val pwd = parameters["password"]?.toString() ?: ""
        accountPaw = pwd
    }

    /**
     * 将极光推送的相关参数进行同步
     */
    private fun setJPushTags(context: Context, jpushAlias: String, jpushTags: List<String>) {
        // The alias and tags are set separately. Tags are cleared first so only the new set
        // remains, and a null from filterValidTags becomes an empty set.
        JPushInterface.setAlias(context, 1001, jpushAlias)
        JPushInterface.cleanTags(context, 1002)
        JPushInterface.setTags(context, 1002, JPushInterface.filterValidTags(jpushTags.toSet()) ?: emptySet())
    }

    /**
     * 登陆环信
     */
    private fun loginEasemob(context: Context, qxUid: String, qxPwd: String) {
        // Skipped when either the chat user id or the password is empty.
        if (qxUid.isNotEmpty() && qxPwd.isNotEmpty()) {
            EMClient.getInstance().login(qxUid, qxPwd, object : EMCallBack {

                override fun onSuccess() {
                    EMClient.getInstance().groupManager().loadAllGroups()
                    EMClient.getInstance().chatManager().loadAllConversations()

                    AddressBookStore().getContacts { }
                    WbwyApp.mQXConnectionListener = QXConnectionListener(context)
                    EMClient.getInstance().addConnectionListener(WbwyApp.mQXConnectionListener)
                }

                // Failure takes the same steps as success, so local groups, conversations and
                // contacts load and the connection listener is added either way.
                override fun onError(code: Int, message: String) {
                    EMClient.getInstance().groupManager().loadAllGroups()
                    EMClient.getInstance().chatManager().loadAllConversations()

                    AddressBookStore().getContacts { }
                    WbwyApp.mQXConnectionListener = QXConnectionListener(context)
                    EMClient.getInstance().addConnectionListener(WbwyApp.mQXConnectionListener)
                }

                override fun onProgress(progress: Int, status: String) {}
            })
        }
    }

    /**
     * 写入文件地址针对外网添加参数
     */
    private fun setFileUrl(fileUrl: String, localFileUrl: String) {
        // Example: an empty localFileUrl uses fileUrl. A local address whose polished form
        // contains serviceAddress is used as is. Any other local address is replaced by the
        // polished fileUrl.
        if (localFileUrl.isEmpty()) {
            UrlHelper.fileAddress = UrlHelper.polishingAddress(fileUrl)
        } else {
            var polishingAddress = UrlHelper.polishingAddress(localFileUrl)
            if (polishingAddress.contains(UrlHelper.serviceAddress)) {
                UrlHelper.fileAddress = polishingAddress
            } else {
                polishingAddress = UrlHelper.polishingAddress(fileUrl)
                UrlHelper.fileAddress = polishingAddress
            }
        }
    }

    /**
     * 读取本地配置
     */
    private fun obtainLocalSetup(context: Context) {
        val languageName = SharedPreferencesHelper.getLanguageName(context)
        // A missing or empty stored language name leaves the current LanguagesHelper setting
        // unchanged.
        if (!languageName.isNullOrEmpty()) {
            LanguagesHelper.languageName = languageName
        }
    }

    /**
     * Clearing the local cache here means clearing the module cache only.
     */
    private fun clearLocalCache(context: Context) {
        ModuleHelper.clearModules(context)
    }
}
