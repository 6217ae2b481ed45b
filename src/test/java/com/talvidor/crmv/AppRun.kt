package com.talvidor.crmv

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talvidor.crmv.activity.LaunchActivity
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.server.CrmServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/**
 * Runs the app as a user does: the server stand-in runs, the app is pointed at it the way
 * SettingServerActivity does it, and activities are started from the intents the app itself sends.
 */
object AppRun {
    private var server: CrmServer? = null

    /** The fixed hosts the code names: the JVM's proxy setting points them at the stand-in, so no run calls them. */
    private val fixedHosts = arrayOf("cloud.example", "demo.example", "demo.vendor.example", "demo.crmvendor.example",
        "cloud.vendorcloud.example", "crmvendor.vendorcrm.example", "www.vendor.example", "www.crmvendor.example",
        "app.example", "app.crmvendor.example", "www.vendor-site.example", "e.sample-host.example", "e.client.example",
        "ocr-api.ccint.com", "api.map.baidu.com")

    /** Starts (or resets) the server stand-in and saves its address as the app's server. */
    fun startServer(): CrmServer {
        val running = server ?: CrmServer.start().also { server = it; it.routeHostsHere(*fixedHosts) }
        // What the last test left running ends before the reset; what its answers show or start is dropped.
        answered()
        org.robolectric.shadows.ShadowToast.reset()
        org.robolectric.shadows.ShadowDialog.reset()
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        running.reset()
        // FileProvider keeps the roots of the first test's files folder for the whole JVM.
        (android.support.v4.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val app = RuntimeEnvironment.getApplication()
        UrlHelper.serviceAddress = running.baseUrl()
        SharedPreferencesHelper.putServiceAddress(app, running.baseUrl())
        return running
    }

    /**
     * The pools that requests run on, in the order a request passes them: HttpRequestHelper's,
     * which hands it to xUtils', which hands its answer to the main looper. Read in that order, a
     * request that left one pool is seen in the next.
     */
    private val requestPools = listOf(com.talvidor.crmv.helper.HttpRequestHelper::class.java.getDeclaredField("cachedThreadPool")
        .apply { isAccessible = true }.get(com.talvidor.crmv.helper.HttpRequestHelper) as java.util.concurrent.ThreadPoolExecutor) +
        listOf("HTTP_EXECUTOR", "CACHE_EXECUTOR").map {
            (org.xutils.http.HttpTask::class.java.getDeclaredField(it).apply { isAccessible = true }.get(null) as org.xutils.common.task.PriorityExecutor).threadPoolExecutor
        }

    /**
     * Runs the main looper until every request sent is answered and no answer, or request it sends, waits.
     * A pool counts a request handed to one of its waiting threads only once that thread has woken
     * and taken it, so all stands still only when it is seen so on three passes in a row.
     * Each test that starts the server runs it when it ends (@After): an answer that came after the
     * test would run in the next test's start, before its app exists.
     */
    fun answered() {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 60000
        var still = 0
        while (true) {
            looper.idle()
            still = if (requestPools.all { it.taskCount == it.completedTaskCount } && looper.isIdle) still + 1 else 0
            if (still == 3) return
            if (System.currentTimeMillis() > end) throw AssertionError("requests are still running")
            Thread.sleep(10)
        }
    }

    fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), LaunchActivity::class.java)

    /** Lets the main looper run (HTTP answers arrive on it) for at most [ms] or until [done]. */
    fun settle(ms: Long = 3000, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the activity that [from] asked for last, as Android would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("${from.javaClass.simpleName} started nothing")
        if (intent.component?.className != type.name) throw AssertionError("started ${intent.component?.className}, not ${type.name}")
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The texts a user sees on [activity]. */
    fun visibleTexts(activity: Activity): List<String> {
        val texts = ArrayList<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView) {
                val text = view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.toString()
                if (!text.isNullOrBlank()) texts.add(text)
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }

    /** The shown view under [root] whose text is [text]. */
    fun withText(root: View, text: String): View? {
        if (!root.isShown) return null
        if (root is TextView && root.text?.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) withText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** A tap on the row drawn under [root] that shows [text], in the list that holds it. */
    fun tapRowWithText(root: View, text: String) {
        var row = withText(root, text) ?: throw AssertionError("no row shows $text")
        while (row.parent !is android.widget.ListView) row = row.parent as View
        if (row.width == 0 || row.height == 0) throw AssertionError("the row of $text is not drawn")
        val list = row.parent as android.widget.ListView
        list.performItemClick(row, list.getPositionForView(row), 0)
    }

    /** Logs in through LoginHelper.login as the login screen does; true when the server accepted it. */
    fun login(email: String = "alice@acme.test", password: String = "alice123"): Boolean {
        var result: Boolean? = null
        LoginHelper.login(RuntimeEnvironment.getApplication(), mapOf("email" to email, "password" to password)) { ok, _ -> result = ok }
        settle(5000) { result != null }
        return result == true
    }

    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(360), view.height.coerceAtLeast(640), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * A user's tap at the centre of [view], through its screen's root as a finger does: it is shown, at least 24dp
     * each way, inside [within] (its screen unless told) and not clipped away by it; a view that covers it takes the tap.
     */
    fun tap(view: View, within: ViewGroup = view.rootView as ViewGroup) {
        val rect = android.graphics.Rect(0, 0, view.width, view.height)
        if (view.isShown && !rect.isEmpty) within.offsetDescendantRectToMyCoords(view, rect)
        if (!view.isShown || rect.isEmpty || !rect.intersect(0, 0, within.width, within.height)) throw AssertionError("${view.javaClass.simpleName} is not drawn")
        val min = 24 * view.resources.displayMetrics.density
        if (view.width < min || view.height < min) throw AssertionError("${view.javaClass.simpleName} is ${view.width}x${view.height} px, under 24dp")
        val root = view.rootView as ViewGroup
        val centre = android.graphics.Rect(0, 0, view.width, view.height).also { root.offsetDescendantRectToMyCoords(view, it) }
        val t = android.os.SystemClock.uptimeMillis()
        for (action in intArrayOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
            val event = android.view.MotionEvent.obtain(t, t, action, centre.exactCenterX(), centre.exactCenterY(), 0)
            root.dispatchTouchEvent(event)
            event.recycle()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A tap on the list's [position]-th row. */
    fun tapRow(listView: android.widget.ListView, position: Int) {
        listView.performItemClick(listView.getChildAt(position - listView.firstVisiblePosition), position, 0)
    }

    /** Hands [child]'s result back to [parent], as Android does when [child] finishes. */
    fun returnResult(parent: Activity, child: Activity) {
        if (!child.isFinishing) throw AssertionError("${child.javaClass.simpleName} has not finished")
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    /** Server call as the app makes it; the answer's JSON. */
    fun call(url: String, parameters: Map<String, Any>): org.json.JSONObject {
        var answer: org.json.JSONObject? = null
        com.talvidor.crmv.helper.HttpRequestHelper.requestOfBgThreadPost(url, parameters) { _, data -> answer = data }
        settle { answer != null }
        return answer!!
    }

    /** Scrolls [activity]'s list to the end and pulls it up, as a user asks for the next page. */
    fun pullUp(activity: Activity) {
        val listView = activity.findViewById<android.widget.ListView>(com.talvidor.crmv.R.id.list_view)
        listView.setSelection(listView.count - 1)
        settle(200)
        val layout = activity.findViewById<View>(com.talvidor.crmv.R.id.list_refresh_layout)
        val t = android.os.SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = android.view.MotionEvent.obtain(t, t, action, 100f, y, 0).also { layout.dispatchTouchEvent(it) }
        val bottom = layout.height - 10f
        touch(android.view.MotionEvent.ACTION_DOWN, bottom)
        touch(android.view.MotionEvent.ACTION_MOVE, bottom - 30)
        touch(android.view.MotionEvent.ACTION_MOVE, bottom - 200)
        touch(android.view.MotionEvent.ACTION_UP, bottom - 200)
    }
}
