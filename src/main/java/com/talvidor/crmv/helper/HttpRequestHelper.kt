/*
 * Sends the app's HTTP traffic through the xUtils client (x.http()): form POSTs, a multipart image
 * upload, a file download and a raw-body OCR post. Each xHttp* helper attaches the current user id
 * and auth token, read from LoginHelper.accountModel at call time, and reports back through a
 * Kotlin callback. The background variants run on a shared thread pool and post results through a
 * main-looper handler. When one of them fails, checkConnect checks the network, asks the server
 * whether the session is still valid and logs in again from saved parameters. If that re-login
 * succeeds, the request is re-issued once, with the shared isRecursive flag as the guard.
 */
package com.talvidor.crmv.helper

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.talvidor.crmv.Global
import com.talvidor.crmv.WbwyApp
import com.talvidor.crmv.activity.LoginActivity
import com.talvidor.crmv.dataModels.LoginAccountModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.util.NetworkUtil
import java.io.File
import java.util.Date
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.xutils.common.Callback
import org.xutils.http.RequestParams
import org.xutils.http.body.FileBody
import org.xutils.x

object HttpRequestHelper {

    /**
     * Shared by every background variant; the cached pool creates threads on demand, so concurrent
     * requests do not queue behind each other.
     */
    private val cachedThreadPool = Executors.newCachedThreadPool()
    /**
     * Posting through this handler runs the caller's callbacks on the Android main thread.
     */
    private val mainHandle = Handler(Looper.getMainLooper())
    /**
     * One flag shared by the three retrying methods. A failure while it is false sets it and
     * re-issues the request. A second failure while it is true delivers the error and clears it.
     */
    private var isRecursive = false // 解决递归登录时，递归限定最多递归一次。

    /**
     * No thread hop and no retry. The callback runs on whatever thread xUtils uses, and the array
     * form of the body is dropped.
     */
    fun requestOfPost(urlStr: String, parameters: Map<String, Any?>?, response: (success: Boolean, response: JSONObject) -> Unit) {
        xHttpPost(urlStr, parameters) { success, data, _ ->
            response(success, data)
        }
    }

    fun requestOfBgThreadPost(urlStr: String, parameters: Map<String, Any?>?, response: (success: Boolean, response: JSONObject) -> Unit) {
        cachedThreadPool.execute {
            xHttpPost(urlStr, parameters) { success, data, _ ->
                if (success) {
                    mainHandle.post { response(success, data) }
                } else {
                    // Reached only on failure; checkConnect answers true only after a successful
                    // re-login, so that is the only case that re-issues the request.
                    checkConnect {
                        if (it) {
                            if (isRecursive) {
                                mainHandle.post {
                                    response(success, data)
                                }
                                isRecursive = false
                            } else {
                                isRecursive = true
                                // The retry gets the same URL, parameters and callback, so the
                                // caller still receives exactly one response: either the retry's
                                // result or the second failure.
                                requestOfBgThreadPost(urlStr, parameters, response)
                            }
                        } else {
                            // No network, a session the server still accepts, or a failed re-login
                            // all report the original failure without retrying.
                            mainHandle.post {
                                response(success, data)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A list of pairs can carry the same key more than once, for example [("id", 1), ("id", 2)],
     * which a Map cannot. The null map passed to xHttpPost leaves these pairs as the only form
     * fields.
     */
    fun requestOfBgThreadPostAndRepeatParameters(urlStr: String, repeatParameters: List<Pair<String, Any>>?, response: (success: Boolean, response: JSONObject) -> Unit) {
        cachedThreadPool.execute {
            xHttpPost(urlStr, null, repeatParameters) { success, data, _ ->
                if (success) {
                    mainHandle.post {
                        response(success, data)
                    }
                } else {
                    checkConnect {
                        if (it) {
                            if (isRecursive) {
                                mainHandle.post {
                                    response(success, data)
                                }
                                isRecursive = false
                            } else {
                                isRecursive = true
                                requestOfBgThreadPostAndRepeatParameters(urlStr, repeatParameters, response)
                            }
                        } else {
                            mainHandle.post {
                                response(success, data)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same retry flow as requestOfBgThreadPost, but hands back the JSONArray parsed from the body.
     * On any failure that array is the empty one built by xHttpPost.
     */
    fun requestOfBgThreadPostAndAryResponse(urlStr: String, parameters: Map<String, Any?>?, response: (success: Boolean, response: JSONArray) -> Unit) {
        cachedThreadPool.execute {
            xHttpPost(urlStr, parameters) { success, _, ary ->
                if (success) {
                    mainHandle.post {
                         response(success, ary)
                    }
                } else {
                    checkConnect {
                        if (it) {
                            if (isRecursive) {
                                mainHandle.post { response(success, ary) }
                                isRecursive = false
                            } else {
                                isRecursive = true
                                requestOfBgThreadPostAndAryResponse(urlStr, parameters, response)
                            }
                        } else {
                            mainHandle.post { response(success, ary) }
                        }
                    }
                }
            }
        }
    }

    fun uploadImage(context: Context, imagePath: String, response: (success: Boolean, response: JSONObject) -> Unit) {
        val uploadFileUrl = UrlHelper.getUploadFileUrl()
        // Compression runs synchronously on the calling thread before any work is handed to the
        // pool; an empty path is treated as failure.
        val compressImagePath = FileHelper.compressImage(context, imagePath)
        if (compressImagePath.isEmpty()) {
            val errorRes = "{success:false,msg:\"${LanguagesHelper.errorFileNotExist}\"}".toJSONObject()
            // This early failure is delivered directly on the caller's thread, not through
            // mainHandle.
            response(false, errorRes)
            return
        }

        // Uploads are not retried through checkConnect; a failure goes straight to the callback.
        cachedThreadPool.execute {
            xHttpUploadFile(uploadFileUrl, compressImagePath) { success, res ->
                mainHandle.post { response(success, res) }
            }
        }
    }

    /**
     * 根据 urlStr 下载文件 保存到 filePath
     *
     * @param urlStr 下载文件url
     * @param filePath 文件保存路径
     */
    fun downloadFile(urlStr: String, filePath: String, response: (success: Boolean) -> Unit) {
        // The download reports only a Boolean, and a failure is not retried.
        cachedThreadPool.execute {
            xHttpDownloadFile(urlStr, filePath) {
                mainHandle.post { response(it) }
            }
        }
    }

    /**
     * Unlike the other requests, this one adds none of the session headers or query parameters.
     * The caller supplies every header, the image file is sent as the raw request body, and the
     * result is not moved to the main thread.
     */
    fun requestCCOCR(urlStr: String, headerFields: Map<String, String>, image: File, response: (success: Boolean, jsonRes: JSONObject) -> Unit) {
        val params = RequestParams(urlStr)
        headerFields.forEach { params.addHeader(it.key, it.value) }
        params.setRequestBody(FileBody(image))
        // A cancelled request triggers no callback, because onCancelled and onFinished are empty.
        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(result: String) {
                val jsonRes = result.toJSONObject()
                response(true, jsonRes)
            }
            override fun onFinished() {
            }
            override fun onCancelled(cex: Callback.CancelledException) {
            }
            override fun onError(e: Throwable, b: Boolean) {
                val errorRes = "{success:false,msg:\"${LanguagesHelper.errorRequestDataFailure},error:${e.message})\"}".toJSONObject()
                response(false, errorRes)
            }
        })
    }

    /**
     * Common POST used by every JSON request, including the session check and re-login below. The
     * callback receives the body parsed both as an object and as an array, and the caller picks
     * the form its endpoint returns.
     */
    internal fun xHttpPost(urlStr: String,
                           parameters: Map<String, Any?>?,
                           repeatParameters: List<Pair<String, Any>>? = null,
                           response: (success: Boolean, response: JSONObject, responseAry: JSONArray) -> Unit) {
        // An empty URL fails at once with an empty array and sends nothing.
        if (urlStr.isEmpty()) {
            val errorRes = "{success:false,msg:\"${LanguagesHelper.errorURLCreateFailure}\"}".toJSONObject()
            response(false, errorRes, JSONArray())
            return
        }

        val params = RequestParams(urlStr)
        params.addHeader("u", "user")
        // userId and authToken are read from LoginHelper.accountModel on every call, so a model
        // replaced by afreshLogin applies to all later requests.
        params.addHeader("user", LoginHelper.accountModel.userId)
        // Current epoch milliseconds, sent both as a header and as a query parameter.
        params.addHeader("_dc", Date().time.toString())
        params.addQueryStringParameter("authToken", LoginHelper.accountModel.authToken)
        params.addQueryStringParameter("_dc", Date().time.toString())
        params.addQueryStringParameter("lang", LanguagesHelper.languageName)
        // Map entries and repeated pairs are both added as ordinary parameters, in iteration
        // order.
        parameters?.let { it.forEach { params.addParameter(it.key, it.value) } }
        repeatParameters?.let { it.forEach { params.addParameter(it.first, it.second) } }

        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(response1: String) {
                val jsonResult = response1.toJSONObject()
                val aryResult = response1.toJSONArray()
                response(true, jsonResult, aryResult)
            }

            override fun onFinished() {
            }

            override fun onCancelled(cex: Callback.CancelledException) {
            }

            // The failure payload mirrors the server's success/msg shape, so callers can read both
            // outcomes the same way.
            override fun onError(ex: Throwable, isOnCallback: Boolean) {
                val errorRes = ("{success:false,msg:\"" + LanguagesHelper.errorRequestDataFailure +
                        "\n" + ex.message + ",error:${ex.message}${ex.hashCode()})\"}").toJSONObject()
                response(false, errorRes, JSONArray())
            }
        })
    }

    /**
     * Checks the URL and then the file's existence, each with its own error message, before
     * building a multipart request with the same session headers and query as xHttpPost.
     */
    internal fun xHttpUploadFile(urlStr: String, filePath: String, response: (success: Boolean, response: JSONObject) -> Unit) {
        if (urlStr.isEmpty()) {
            val errorRes = "{success:false,msg:\"${LanguagesHelper.errorURLCreateFailure}\"}".toJSONObject()
            response(false, errorRes)
            return
        }

        val file = File(filePath)
        if (!file.exists()) {
            val errorRes = "{success:false,msg:\"${LanguagesHelper.errorFileNotExist}\"}".toJSONObject()
            response(false, errorRes)
            return
        }

        val params = RequestParams(urlStr)
        params.addHeader("u", "user")
        params.addHeader("user", LoginHelper.accountModel.userId)
        params.addHeader("_dc", Date().time.toString())
        params.addQueryStringParameter("authToken", LoginHelper.accountModel.authToken)
        params.addQueryStringParameter("_dc", Date().time.toString())
        params.addQueryStringParameter("lang", LanguagesHelper.languageName)
        params.isMultipart = true
        // The file travels in the multipart part named "file".
        params.addBodyParameter("file", file, "multipart/form-data")

        x.http().post(params, object : Callback.CommonCallback<String> {
            override fun onSuccess(s: String) {
                val jsonObj = s.toJSONObject()
                response(true, jsonObj)
            }

            override fun onError(throwable: Throwable, b: Boolean) {
                val errorRes = "{success:false,msg:\"${LanguagesHelper.errorFileUploadFailure}\"}".toJSONObject()
                response(false, errorRes)
            }

            override fun onCancelled(cancelledException: Callback.CancelledException) {

            }

            override fun onFinished() {

            }
        })
    }

    /**
     * An empty URL reports false at once. Otherwise the GET carries the user headers, and xUtils
     * writes the response to filePath.
     */
    internal fun xHttpDownloadFile(urlStr: String, filePath: String, response: (success: Boolean) -> Unit) {
        if (urlStr.isEmpty()) {
            response(false)
            return
        }

        val fullUrl = urlStr + "?authToken=" + LoginHelper.accountModel.authToken + "&lang=" + LanguagesHelper.languageName
        val params = RequestParams(urlStr)
        params.addHeader("u", "user")
        params.addHeader("user", LoginHelper.accountModel.userId)
        params.addHeader("_dc", Date().time.toString())
        params.setSaveFilePath(filePath)

        x.http().get(params, object : Callback.CommonCallback<File> {
            override fun onSuccess(file: File) {
                response(true)
            }

            override fun onError(throwable: Throwable, b: Boolean) {
                response(false)
            }

            override fun onCancelled(cancelledException: Callback.CancelledException) {

            }

            override fun onFinished() {

            }
        })
    }

    /**
     * Answers true only when a fresh login succeeded, meaning a retry is worthwhile. It answers
     * false when there is no network, when the server says the session is still valid (so the
     * failure was not an auth problem), or when re-login fails.
     */
    internal fun checkConnect(connectResponse: (success: Boolean) -> Unit) {
        if (!checkConnectOfNetwork()) {
            // The user is told directly here; callers only receive false.
            Global.showMessage(LanguagesHelper.errorNetworkIsNotAvailable)

            connectResponse(false)
            return
        }

        checkConnectOfOnline {
            if (it) {
                connectResponse(false)
            } else {
                afreshLogin(connectResponse)
            }
        }
    }

    private fun checkConnectOfNetwork(): Boolean {
        val context = WbwyApp.getInstance().applicationContext
        return NetworkUtil.isNetworkConnected(context)
    }

    /**
     * Asks the server whether this employee's session is alive, with loginKind 2 and the account
     * id. Answers true only on a successful request whose body has success set.
     */
    private fun checkConnectOfOnline(onLineResponse: (success: Boolean) -> Unit) {
        val urlStr = UrlHelper.getCheckLoginUrl()
        val parameters = mapOf(Pair("loginKind", 2), Pair("empId", LoginHelper.accountModel.id))

        xHttpPost(urlStr, parameters) { success, response, _ ->
            if (success && response.parseBoolean("success")) {
                onLineResponse(true)
                return@xHttpPost
            }

            val applicationContext = WbwyApp.getInstance().applicationContext
            // A non-empty data.macAddress that differs from this device's identifier is read as a
            // login elsewhere: LoginActivity opens with IS_OTHER_LOGIN set, and onLineResponse is
            // not called.
            val macAddress = response.parseString("data.macAddress")
            if (macAddress.isNotEmpty()) {
                val androidId = DeviceHelper.getUniqueIndication(applicationContext.contentResolver)
                if (macAddress != androidId) {
                    val intent = Intent(applicationContext, LoginActivity::class.java)
                    // Starting an activity from the application context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("IS_OTHER_LOGIN", true)
                    applicationContext.startActivity(intent)

                    return@xHttpPost
                }
            }

            // Any other failure, including a network error, counts as logged out and leads
            // checkConnect to attempt re-login.
            onLineResponse(false)
        }
    }

    /**
     * Replays the login parameters saved in shared preferences. Missing or empty parameters fail
     * at once without a request.
     */
    internal fun afreshLogin(loginResponse: (success: Boolean) -> Unit) {
        val applicationContext = WbwyApp.getInstance().applicationContext
        val parameters = SharedPreferencesHelper.getLoginParam(applicationContext)
        if (parameters == null || parameters.isEmpty()) {
            loginResponse(false)
            return
        }

        xHttpPost(UrlHelper.getLoginUrl(), parameters) { success, response, _ ->
            if (success && response.parseBoolean("success")) {
                // Replacing the account model here gives the retried request the new authToken and
                // userId, because xHttpPost reads them fresh.
                LoginHelper.accountModel = LoginAccountModel(response)
                loginResponse(true)
                return@xHttpPost
            }

            loginResponse(false)
        }
    }
}
