/*
 * Exercises each tab of the main screen against the test server: workbench counters, filters and
 * charts; the messages badge and its notice and bulletin lists; the Work tab's banner and menus;
 * and the Mine tab's profile, avatar upload and entries. It also covers the version-check dialog
 * and the web page screen's fail view and JavaScript bridge. Records are seeded straight on the
 * server through AppRun.call, and then the UI is made to reload them. Every test starts with
 * openMain, which starts the server and waits for the workbench. The local tap helper climbs to a
 * clickable parent, while AppRun.tap is used when the exact view is already known.
 */
package com.talvidor.crmv.activity

import android.content.Intent
import android.view.View
import android.widget.ListView
import com.talvidor.crmv.AppRun
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import java.text.SimpleDateFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The main screen's tabs: workbench, messages, work menus, mine, version info and web pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MainTabsJobsTest {
    /**
     * Reports any request still unanswered when a test ends.
     */
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    private fun texts(main: MainActivity) = AppRun.visibleTexts(main)

    /** A tap on the shown view whose text is [text] (or the first parent that takes taps). */
    private fun tap(root: View, text: String) {
        // Climbs from the text view toward the root until it reaches a view with a click listener.
        // If an AdapterView is met first, its item click fires for that row's position instead.
        // Reaching the window root without a match ends in a ClassCastException, because the
        // root's parent is not a View.
        var view = AppRun.withText(root, text) ?: throw AssertionError("no $text shown")
        while (!view.hasOnClickListeners()) {
            val parent = view.parent
            if (parent is android.widget.AdapterView<*>) {
                parent.performItemClick(view, parent.getPositionForView(view), 0)
                return
            }
            view = parent as View
        }
        view.performClick()
    }

    /** [main] shown again, as after the screen it opened closes. */
    private fun backTo(main: MainActivity) {
        // Replays pause and resume on the main screen, so state it refreshes when shown again
        // (such as the unread badge below) is reloaded.
        val instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnPause(main)
        instrumentation.callActivityOnResume(main)
        AppRun.settle(100)
    }

    private fun openMain(): MainActivity {
        AppRun.startServer()
        val main = LoginScreen.openMain()
        // Unread notices is a workbench counter, so its text means the first tab has loaded.
        AppRun.settle { texts(main).contains("Unread notices") }
        return main
    }

    @Test
    fun theWorkbenchShowsEachPortalItemCountedFromTheRecordsAndACounterOpensItsRecords() {
        val main = openMain()
        // Today at 10:30 local time is written with a literal Z in UTC. In a UTC+8 zone, for
        // example, it is stored as 02:30Z, and the workbench must show it back in local time as
        // 10:30.
        val at = java.util.Calendar.getInstance().apply { set(java.util.Calendar.HOUR_OF_DAY, 10); set(java.util.Calendar.MINUTE, 30) }.time
        val serviceFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
        AppRun.call(UrlHelper.insertRecordUrl("schedule"), mapOf("subject" to "Visit Lumen Retail", "planStartDate" to serviceFormat.format(at)))
        // The record is inserted on the server, so the broadcast with this action name is what
        // makes the workbench reload its schedule.
        main.sendBroadcast(Intent("SCHUDE_CHANGE"))
        AppRun.settle { texts(main).contains("Visit Lumen Retail") }
        val shown = texts(main)
        assertTrue(shown.toString(), shown.containsAll(listOf("To do", "Unread notices", "Work brief", "New customers",
            "Key customers", "Level A", "This month", "Chances by stage", "Quoted", "Visit Lumen Retail", "10:30")))

        // Climbs from the Level A label to its counter item, because the tappable view is a child
        // of that item, not of the label.
        var counter = AppRun.withText(main.window.decorView, "Level A")!!
        while (counter !is com.talvidor.crmv.views.WorkbenchItemPlainItemView) counter = counter.parent as View
        AppRun.tap(counter.findViewById(R.id.on_click_view))
        val list = AppRun.follow(main, ListActivity2::class.java)
        AppRun.settle { AppRun.visibleTexts(list).contains("Northwind Foods") }
        val rows = AppRun.visibleTexts(list)
        // The opened list must contain only level A customers: one seeded customer is expected and
        // another excluded.
        assertTrue(rows.toString(), rows.contains("Northwind Foods") && !rows.contains("Harbor Logistics"))
    }

    @Test
    fun theMonthStatCountsTheRangePickedAndACounterOpensTheRecordsItCounts() {
        val main = openMain()
        // Gives the 15th of the previous month whatever today is, because the month is stepped
        // back from its first day.
        val lastMonth = java.time.LocalDate.now().withDayOfMonth(1).minusMonths(1).plusDays(14)
        AppRun.call(UrlHelper.insertRecordUrl("customer"), mapOf("name" to "Quayside Deli"))
        // Each of these two customers is inserted and then dated last month, while the one
        // inserted just above keeps today's creation date. The expected counts are therefore 2 for
        // last month and 1 for this month.
        for (name in listOf("Old Mill", "Pine Forge")) {
            val id = AppRun.call(UrlHelper.insertRecordUrl("customer"), mapOf("name" to name)).getString("id")
            AppRun.call(UrlHelper.updateRecordUrl("customer"), mapOf("id" to id, "dateCreated" to "${lastMonth}T10:00:00Z"))
        }
        // Found again on every call, because picking a range reloads the workbench and can replace
        // the counter view.
        fun counter(): View {
            var view = AppRun.withText(main.window.decorView, "Customers added")!!
            while (view !is com.talvidor.crmv.views.WorkbenchItemProportionItemView) view = view.parent as View
            return view
        }
        // For each range, the test opens the region's filter, picks the range, confirms, waits for
        // the counter to equal the expected count, and then checks that tapping the counter lists
        // exactly those customers.
        for ((range, shown) in listOf(LanguagesHelper.searchLastMonth to listOf("Old Mill", "Pine Forge"), LanguagesHelper.searchThisMonth to listOf("Quayside Deli"))) {
            var region = counter()
            while (region !is com.talvidor.crmv.views.WorkbenchItemPlainView) region = region.parent as View
            region.findViewById<View>(R.id.filter_layout).performClick()
            AppRun.settle(100)
            tap(region.findViewById(R.id.filter_view), range)
            tap(region.findViewById(R.id.filter_view), LanguagesHelper.uiCustomFilterViewConfirm)
            val number = { counter().findViewById<android.widget.TextView>(R.id.number_text_view).text.toString() }
            AppRun.settle { number() == "${shown.size}" }
            assertEquals(range, "${shown.size}", number())
            AppRun.tap(counter().findViewById(R.id.on_click_view))
            val list = AppRun.follow(main, ListActivity2::class.java)
            AppRun.settle { AppRun.visibleTexts(list).containsAll(shown) }
            // Only the test's known customer names are compared, so other rows in the list do not
            // affect the result. They are sorted to match the alphabetical expected lists.
            val rows = AppRun.visibleTexts(list).filter { it in listOf("Quayside Deli", "Old Mill", "Pine Forge", "Northwind Foods") }
            assertEquals(shown, rows.sorted())
        }
    }

    @Test
    fun theDepartmentPickedOnTheSalesTrendReloadsItWithThatDepartmentsRecords() {
        val main = openMain()
        // Two customers are inserted in different departments, so the trend changes when a
        // department filter is applied.
        AppRun.call(UrlHelper.insertRecordUrl("customer"), mapOf("name" to "East Trading", "deptId" to "2"))
        AppRun.call(UrlHelper.insertRecordUrl("customer"), mapOf("name" to "West Trading", "deptId" to "3"))
        main.findViewById<View>(R.id.chart_text_view).performClick()
        AppRun.settle { AppRun.withText(main.window.decorView, "Sales trend") != null }
        fun chart(): View {
            var view = AppRun.withText(main.window.decorView, "Sales trend")!!
            while (view !is com.talvidor.crmv.views.WorkbenchItemChartView) view = view.parent as View
            return view
        }
        val month = java.util.Calendar.getInstance().get(java.util.Calendar.MONTH)
        // Calendar months run from 0, so January reads entry 0 of the first data set. The line
        // expects one entry per month.
        fun thisMonth() = chart().findViewById<com.github.mikephil.charting.charts.LineChart>(R.id.line_chart).data.dataSets[0].entries[month].y
        var workbench: View = chart()
        while (workbench !is ListView) workbench = workbench.parent as View
        // Scrolls the workbench so the chart's row is at the top before its filter is used.
        // chart() is called again after each step because the ListView may rebind its rows.
        workbench.setSelectionFromTop(workbench.getPositionForView(chart()), 0)
        AppRun.settle(100)
        AppRun.tap(chart().findViewById(R.id.filter_layout))
        AppRun.settle(100)
        val filters = chart().findViewById<ListView>(R.id.filter_list_view)
        AppRun.tap(AppRun.withText(filters, "Sales East")!!, filters)
        AppRun.tap(AppRun.withText(chart(), LanguagesHelper.uiCustomFilterViewConfirm)!!)
        // Of the two customers inserted this month, only one is expected to count once Sales East
        // is picked, so this month's point becomes 1.
        AppRun.settle { thisMonth() == 1f }
        assertEquals(1f, thisMonth())
        var news = AppRun.withText(chart().parent as View, "Company news")!!
        while (news !is com.talvidor.crmv.views.WorkbenchItemWebChartView) news = news.parent as View
        // The news chart on the workbench loads the page without a token, unlike the Company news
        // menu on the Work tab, whose ENTER_URL carries authToken.
        assertEquals(UrlHelper.serviceAddress + "main/pages/news.html", shadowOf(news.webView!!).lastLoadedUrl)
    }

    @Test
    fun theMessagesTabCountsUnreadNoticesAndATappedNoticeIsReadAndOpensItsRecord() {
        val main = openMain()
        val badge = main.findViewById<android.widget.TextView>(R.id.message_unread_num_text_view)
        val unread = AppRun.call(UrlHelper.getNotifyUnreadNumUrl(), mapOf()).getInt("data")
        AppRun.settle { badge.text.isNotEmpty() }
        val shown = badge.text.toString().toInt()
        // The badge can count more than the server's notice number, because reading a bulletin
        // below also lowers it. So only at least is asserted.
        assertTrue("$shown", shown >= unread)
        main.findViewById<View>(R.id.message_radio_button).performClick()
        AppRun.settle(300)
        tap(main.window.decorView, LanguagesHelper.uiMessageNotificationMessage)
        val list = AppRun.follow(main, ListActivity2::class.java)
        AppRun.settle { AppRun.visibleTexts(list).contains("Lumen Retail called") }
        // Clears earlier intents, so the peek below only sees the screen started by tapping the
        // notice row.
        shadowOf(list).clearNextStartedActivities()
        AppRun.tapRow(list.findViewById(R.id.list_view), 0)
        AppRun.settle { shadowOf(list).peekNextStartedActivity() != null }
        val form = AppRun.follow(list, FormActivity::class.java)
        AppRun.settle { AppRun.visibleTexts(form).contains("Lumen Retail") }
        assertTrue(AppRun.visibleTexts(form).toString(), AppRun.visibleTexts(form).contains("Lumen Retail"))
        // Opening the notice must mark it read on the server, so the server's unread count drops
        // by exactly one.
        assertEquals(unread - 1, AppRun.call(UrlHelper.getNotifyUnreadNumUrl(), mapOf()).getInt("data"))
        backTo(main)
        // The badge only reflects the read notice after backTo replays resume.
        AppRun.settle { badge.text.toString() == "${shown - 1}" }
        assertEquals("${shown - 1}", badge.text.toString())

        tap(main.window.decorView, LanguagesHelper.uiMessageBulletinMessage)
        val bulletins = AppRun.follow(main, ListActivity2::class.java)
        AppRun.settle { AppRun.visibleTexts(bulletins).contains("New price list") }
        AppRun.tapRow(bulletins.findViewById(R.id.list_view), 0)
        AppRun.follow(bulletins, ShowRecordActivity::class.java)
        backTo(main)
        // Opening a bulletin also counts as reading one, so the badge is now two below its first
        // value.
        AppRun.settle { badge.text.toString() == "${shown - 2}" }
        assertEquals("${shown - 2}", badge.text.toString())
    }

    @Test
    fun theWorkTabShowsTheBannerAndEachMenuOpensItsScreenWithTheCodesExtras() {
        val main = openMain()
        main.findViewById<View>(R.id.work_radio_button).performClick()
        AppRun.settle { AppRun.withText(main.window.decorView, "Quick add customer") != null }
        openGroup(main, LanguagesHelper.uiWorkPreSaleManagement)
        val banner = main.findViewById<android.support.v4.view.ViewPager>(R.id.view_pager)
        // The banner pager's adapter fills once the banner list arrives, with two pages expected.
        AppRun.settle { banner.adapter?.count == 2 }
        assertEquals(2, banner.adapter!!.count)
        shadowOf(main).clearNextStartedActivities()
        // Tapping the first banner page must open its configured link with ACTION_VIEW.
        banner.getChildAt(0).performClick()
        val page = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("http://www.acme.example/spring", page.dataString)

        // Maps each menu title to a fragment of the class name it should start, and a linked map
        // keeps the order in which the menus are tapped. contains is used because some targets,
        // such as the scanner, are matched by a package name rather than a class.
        val opens = linkedMapOf("Scan a code" to "zxing", "Clock in" to "WorkAttendanceActivity", "Clock-in browse" to "ClockInBrowseActivity",
            "Schedule" to "ScheduleActivity", "Shift clock-in" to "SchedulingAttendanceActivity", "Attendance" to "AttendenceActivity",
            "Tracks" to "EmpLocusActivity", "Field visits" to "OutsideRecordActivity", "Outworker clock-in" to "OutworkerClockInActivity",
            "My tasks" to "ListActivity2", "Nearby customers" to "GGShowPowerViewController", "Bulletins" to "ListActivity2",
            "Customers" to "ListActivity2", "Company news" to "WebViewActivity", "Quick add customer" to "FormActivity", "Work reports" to "ListActivity2")
        for ((title, screen) in opens) {
            LoginScreen.tapWorkMenu(main, title)
            AppRun.settle { shadowOf(main).peekNextStartedActivity() != null }
            // nextStartedActivity consumes the intent, so the next menu's check only sees its own
            // launch.
            val intent = shadowOf(main).nextStartedActivity ?: throw AssertionError("$title opened nothing")
            assertTrue("$title opened ${intent.component}", intent.component!!.className.contains(screen))
            when (title) {
                "Clock in", "Field visits" -> assertEquals(title, intent.getStringExtra("ENTER_TITLE"))
                "My tasks" -> assertEquals("myTaskWFMlist", intent.getStringExtra("VIEW_ID"))
                "Bulletins" -> assertEquals("bulletin_readers", intent.getStringExtra("MODULE_ID"))
                "Company news" -> assertEquals("main/pages/news.html?authToken=" + com.talvidor.crmv.helper.LoginHelper.accountModel.authToken,
                    intent.getStringExtra("ENTER_URL"))
                "Quick add customer" -> assertEquals("customerMAdd", intent.getStringExtra("VIEW_ID"))
                "Work reports" -> {
                    // Replays the Work reports intent into a new list screen to check the filter
                    // it carries: the daily report is shown and the weekly one is not.
                    val reports = org.robolectric.Robolectric.buildActivity(ListActivity2::class.java, intent).setup().get()
                    AppRun.settle { AppRun.visibleTexts(reports).contains("Daily: two visits") }
                    assertTrue(AppRun.visibleTexts(reports).contains("Daily: two visits") && !AppRun.visibleTexts(reports).contains("Weekly: pipeline review"))
                }
            }
        }
        LoginScreen.tapWorkMenu(main, "Scan a card")
        // Scan a card goes straight to the camera, while the two card menus below first ask for
        // camera or album.
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).nextStartedActivity.action)
        // The fast OCR menus offer the camera or the album, then read the card into their add form.
        for (title in listOf("Card to opportunity", "Card to customer")) {
            LoginScreen.tapWorkMenu(main, title)
            // A lambda, so each call reads whichever dialog was shown most recently.
            val sheet = { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.window?.decorView }
            AppRun.settle { sheet()?.let { AppRun.withText(it, LanguagesHelper.sheetCamera) } != null }
            tap(sheet()!!, LanguagesHelper.sheetCamera)
            assertEquals(title, android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).nextStartedActivity?.action)
        }
    }

    /** Opens the Work tab's group titled [title] with its arrow (a group shows four menus until opened). */
    private fun openGroup(main: MainActivity, title: String) {
        // Climbs from the group's title to its group view, whose arrow opens the menus hidden
        // beyond the first four.
        var group = AppRun.withText(main.window.decorView, title)!!
        while (group !is com.talvidor.crmv.views.WorkMenuGroupView) group = group.parent as View
        group.findViewById<View>(R.id.right_image_view).performClick()
        AppRun.settle(100)
    }

    private fun openMine(main: MainActivity) {
        main.findViewById<View>(R.id.mine_radio_button).performClick()
        // The profile name is the sign that the Mine tab has loaded.
        AppRun.settle { texts(main).contains("Alice Wang") }
    }

    @Test
    fun mineShowsTheProfileAndAPickedAvatarIsUploadedStoredAndShown() {
        val main = openMain()
        openMine(main)
        assertTrue(texts(main).contains("Alice Wang"))
        main.findViewById<View>(R.id.avatar_image_view).performClick()
        val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // Taps the sheet entry with this text, which must start an ACTION_GET_CONTENT pick.
        tap(sheet.window!!.decorView, "相册")
        val pick = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val picture = java.io.File(main.cacheDir, "face.png")
        // Writes a 40 by 40 PNG to the cache directory and hands its file URI back as the picked
        // result.
        picture.outputStream().use { android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(picture)))
        // The upload reports its result with a toast, so the test waits for that exact text.
        AppRun.settle { ShadowToast.getTextOfLatestToast() == "头像更新成功！" }
        assertEquals("头像更新成功！", ShadowToast.getTextOfLatestToast())
        // The employee record with id 1 keeps its files in extendDocFile1 as a JSON array string.
        // The first file's name must then be served with status 200.
        val stored = AppRun.call(UrlHelper.getRecordUrl("employee"), mapOf("id" to 1)).getJSONArray("data").getJSONObject(0)
        val file = org.json.JSONArray(stored.getString("extendDocFile1")).getJSONObject(0).getString("name")
        val served = java.net.URL(UrlHelper.getFileAddress(file)).openConnection() as java.net.HttpURLConnection
        assertEquals(200, served.responseCode)
    }

    @Test
    fun mineEntriesOpenTheirScreens() {
        val main = openMain()
        openMine(main)
        // Both the security center and system settings entries open SystemSettingActivity.
        // endsWith is used because each entry is named by its class's simple name.
        val entries = linkedMapOf(LanguagesHelper.uiMineMineFiles to "MyFileActivity", LanguagesHelper.uiMineSecureCenter to "SystemSettingActivity",
            LanguagesHelper.uiMineFeedback to "FeedbackActivity", LanguagesHelper.uiMineSystemSetting to "SystemSettingActivity",
            LanguagesHelper.uiMineVersionInfo to "VersionInfoActivity", LanguagesHelper.uiMineAboutUs to "WebViewActivity")
        for ((title, screen) in entries) {
            tap(main.window.decorView, title)
            val intent = shadowOf(main).nextStartedActivity ?: throw AssertionError("$title opened nothing")
            assertTrue("$title opened ${intent.component}", intent.component!!.className.endsWith(screen))
        }
    }

    /**
     * Reaches the version info screen from the Mine tab of a freshly logged-in main screen.
     */
    private fun openVersionInfo(): VersionInfoActivity {
        val main = openMain()
        openMine(main)
        tap(main.window.decorView, LanguagesHelper.uiMineVersionInfo)
        return AppRun.follow(main, VersionInfoActivity::class.java)
    }

    @Test
    fun versionInfoSaysTheAppIsCurrentAndOffersTheUpgradeOnceTheServerHasANewerVersion() {
        val info = openVersionInfo()
        // No newer version has been published yet, so the screen states the app is the latest.
        assertTrue(AppRun.visibleTexts(info).contains(LanguagesHelper.hintItIsTheLatestVersion))
        val list = info.findViewById<ListView>(R.id.list_view)
        // Row 2 of the version list is the update check. The row is picked by position.
        AppRun.tapRow(list, 2)
        AppRun.settle { ShadowToast.getTextOfLatestToast() == LanguagesHelper.hintItIsTheLatestVersion }
        assertEquals(LanguagesHelper.hintItIsTheLatestVersion, ShadowToast.getTextOfLatestToast())

        // The highest version is offered, whatever was published last.
        AppRun.call(UrlHelper.getNormalUrl("appVersion/insert"), mapOf("edition" to "106", "platform" to "Android", "version" to "1.10.0", "remark" to "Faster lists"))
        // 1.10.0 is inserted before 1.9.0, and the prompt must still name 1.10.0. That holds only
        // if versions are compared part by part as numbers (10 beats 9), not as strings, and not
        // by the order they were published.
        AppRun.call(UrlHelper.getNormalUrl("appVersion/insert"), mapOf("edition" to "106", "platform" to "Android", "version" to "1.9.0", "remark" to "Older fix"))
        AppRun.tapRow(list, 2)
        AppRun.settle { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        val prompt = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(AppRun.withText(prompt, LanguagesHelper.remindVersionUpdateMessage("1.10.0") + "\nFaster lists") != null)
        tap(prompt, LanguagesHelper.remindUpdateForNow)
        // Choosing to update now opens the download with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(info).nextStartedActivity.action)
    }

    @Test
    fun versionInfoOffersTheUpgradeToANewerVersionWithFewerParts() {
        val info = openVersionInfo()
        // A version with fewer parts must still count as newer when its first part is higher: 2.0
        // against a three-part version.
        AppRun.call(UrlHelper.getNormalUrl("appVersion/insert"), mapOf("edition" to "106", "platform" to "Android", "version" to "2.0", "remark" to "New home"))
        AppRun.tapRow(info.findViewById(R.id.list_view), 2)
        val message = LanguagesHelper.remindVersionUpdateMessage("2.0") + "\nNew home"
        // Gives null unless the newest dialog is showing and holds exactly the expected message
        // and remark.
        fun prompt() = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { AppRun.withText(it.window!!.decorView, message) }
        AppRun.settle { prompt() != null }
        assertTrue("no upgrade prompt, the toast says: ${ShadowToast.getTextOfLatestToast()}", prompt() != null)
    }

    @Test
    fun theWebPageScreenLoadsTheServedPageShowsTheFailViewAndHearsThePage() {
        val info = openVersionInfo()
        info.findViewById<View>(R.id.service_agreement_text_view).performClick()
        val web = AppRun.follow(info, WebViewActivity::class.java)
        val webView = web.findViewById<android.webkit.WebView>(R.id.web_view)
        val url = shadowOf(webView).lastLoadedUrl
        // The page is read over HTTP directly, because the test's WebView does not fetch or render
        // it.
        val page = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).inputStream.bufferedReader().readText()
        assertTrue(page, page.contains("Privacy policy"))

        val client = shadowOf(webView).webViewClient
        // A main-frame request for the same URL, so the client treats the error as a failure of
        // the page itself rather than of a sub-resource.
        val request = object : android.webkit.WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        }
        val error = object : android.webkit.WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "unreachable"
        }
        // Started, error and finished are called in the order a failed load reports them. The fail
        // view must be visible after the finish.
        client.onPageStarted(webView, url, null)
        client.onReceivedError(webView, request, error)
        client.onPageFinished(webView, url)
        val failView = web.findViewById<View>(R.id.load_fail_view)
        assertEquals(View.VISIBLE, failView.visibility)
        // Reload must hide the fail view at once, before any new load result arrives.
        web.findViewById<View>(R.id.reload_btn).performClick()
        assertEquals(View.GONE, failView.visibility)

        // The page's bridge is registered under JS_INTERFACE_NAME. Calling normalJSToLocal with a
        // text must show that text as a toast and close the web screen.
        val page2 = shadowOf(webView).getJavascriptInterface(WebViewActivity.JS_INTERFACE_NAME) as com.talvidor.crmv.interfaces.JSToLocalInterface
        page2.normalJSToLocal("Read")
        AppRun.settle(100)
        assertEquals("Read", ShadowToast.getTextOfLatestToast())
        assertTrue(web.isFinishing)
    }
}
