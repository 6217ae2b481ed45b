/*
 * Drives the attendance screens end to end under Robolectric, against the local server that AppRun
 * starts. Each test places the device with device(), logs in, sets up the seeded rule or shifts
 * through server calls, and opens a work menu. It then acts as a user would and checks both what
 * the screen shows and what the server stored. AppRun.settle waits for HTTP answers on the main
 * looper before each check. Node and shift times come from inMinutes, so they always fall relative
 * to the moment the test runs.
 */
package com.talvidor.crmv.activity

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.ListView
import com.talvidor.crmv.AppRun
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The attendance jobs: node clock-in and statistics, calendar and supplement, shift, outworker, browse, the old clock-in, reminders. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AttendanceJobsTest {
    /**
     * JUnit runs this after every test in the class, including a failed one, so no test leaves
     * unanswered requests behind for the next.
     */
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    /** The seeded rule's head office (radius 300 m). */
    private val office = 31.2304 to 121.4737

    /** [minutes] from now as HH:mm, kept within today: near midnight, a time of another day is no node of today's. */
    private fun inMinutes(minutes: Int): String {
        // Midnight of today in the default time zone, found by formatting today's date and parsing
        // it back.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).let { it.parse(it.format(Date()))!!.time }
        // The result is clamped to 00:01 through 23:59 of today: at 23:50, inMinutes(30) gives
        // 23:59 rather than 00:20, and at 00:10, inMinutes(-30) gives 00:01.
        val time = (System.currentTimeMillis() + minutes * 60000L).coerceIn(today + 60000L, today + (24 * 60 - 1) * 60000L)
        return SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(time))
    }

    /** The device's last known fix (none when [place] is null). */
    private fun device(place: Pair<Double, Double>?) {
        val app = RuntimeEnvironment.getApplication()
        // Both location permissions are granted before the fix is set, so the app's location reads
        // are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Only the GPS provider gets a fix, and the fix is stamped with the current time.
        val fix = place?.let { Location(LocationManager.GPS_PROVIDER).apply { latitude = it.first; longitude = it.second; time = System.currentTimeMillis() } }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    /** Logs in as alice, sets the seeded rule's node times (every day a work day) and opens [menu]. */
    private fun openMenu(menu: String, vararg times: String, prepare: () -> Unit = {}): MainActivity {
        // Starts or resets the server, so each test begins from a reset server and a fresh login.
        AppRun.startServer()
        val main = LoginScreen.openMain()
        // The rule changes after login and before the menu opens, so the screen loads the new node
        // times.
        if (times.isNotEmpty()) setRule(*times)
        // prepare runs at the same point, so its server calls change the state the screen will
        // then load.
        prepare()
        LoginScreen.tapWorkMenu(main, menu)
        return main
    }

    private fun setRule(vararg times: String) {
        val names = listOf("firstWorkTime", "secondWorkTime", "thirdWorkTime")
        // Rule 501 is updated in place, and days 1 to 7 are all work days, so the tests behave the
        // same on any weekday.
        val rule = mutableMapOf<String, Any>("id" to 501, "workDays" to "1,2,3,4,5,6,7")
        // Times map in order to the first, second and third node; a fourth time would overrun the
        // name list and throw.
        times.forEachIndexed { i, time -> rule[names[i]] = time }
        // A rejected update fails the test here rather than later on a screen check.
        assertTrue(AppRun.call("${UrlHelper.serviceAddress}atdModel/update", rule).getBoolean("success"))
    }

    private fun clockInScreen(main: MainActivity): WorkAttendanceActivity {
        val screen = AppRun.follow(main, WorkAttendanceActivity::class.java)
        // Waits up to AppRun's default 3 s until the node list has at least one row.
        AppRun.settle { nodeList(screen).adapter?.count ?: 0 > 0 }
        return screen
    }

    /**
     * The lookup is scoped to the clock-in view because the statistics view holds its own
     * list_view with the same id.
     */
    private fun nodeList(screen: WorkAttendanceActivity) = screen.findViewById<View>(R.id.clock_in_view).findViewById<ListView>(R.id.list_view)

    /**
     * The year and month of now, as the statistics call takes them; the MM pattern gives a month
     * from 1 to 12.
     */
    private fun inYear() = Date().let { SimpleDateFormat("yyyy", Locale.ROOT).format(it).toInt() }

    private fun inMonth() = Date().let { SimpleDateFormat("MM", Locale.ROOT).format(it).toInt() }

    private fun texts(screen: android.app.Activity) = AppRun.visibleTexts(screen)

    /** The app's own clock-in call for node [index], at the office. */
    private fun clockInAtOffice(index: Int) = AppRun.call(UrlHelper.getWorkAtdSaveMobileAtdInfoUrl(),
        mapOf("atdModelId" to "501", "time" to index, "latitude" to office.first, "longtitude" to office.second, "location" to "88 Century Avenue"))

    // ------------------------------------------------------------------ 24: node clock-in and statistics

    @Test
    fun theNodeClockInStoresTheClockInAndTheStatisticsCountIt() {
        // The fix is the office itself, inside the rule's 300 m radius.
        device(office)
        // The first node is 30 minutes ahead and the second 300 minutes ahead, so now comes before
        // the first node.
        val screen = clockInScreen(openMenu("Clock in", inMinutes(30), inMinutes(300)))
        // The tap waits for the in-range text, because what the button does depends on the
        // location check.
        AppRun.settle { texts(screen).any { it.startsWith(LanguagesHelper.uiWorkAttendanceEnteredAttendanceRange) } }
        screen.findViewById<View>(R.id.operation_layout).performClick()
        // Both the toast and the shown clock-in time must be present, so the checks below see a
        // finished save.
        AppRun.settle { ShadowToast.getTextOfLatestToast() == LanguagesHelper.hintClockInSuccess && texts(screen).any { it.startsWith(LanguagesHelper.uiWorkAttendanceClockInTime("")) } }
        assertEquals(LanguagesHelper.hintClockInSuccess, ShadowToast.getTextOfLatestToast())
        // The shown clock-in time is compared with the current minute.
        assertTrue(texts(screen).toString(), texts(screen).contains(LanguagesHelper.uiWorkAttendanceClockInTime(inMinutes(0))))

        screen.findViewById<View>(R.id.statistics_layout).performClick()
        val statistics = screen.findViewById<View>(R.id.statistics_view).findViewById<ListView>(R.id.list_view)
        AppRun.settle { statistics.adapter?.count ?: 0 > 0 }
        val rows = texts(screen)
        // In the visible texts, each statistics label is followed by its value, so the entry after
        // the attendance-days label must read 1 day after today's single clock-in.
        val attended = rows.indexOf(LanguagesHelper.uiWorkAttendanceAttendanceDays)
        assertEquals(rows.toString(), LanguagesHelper.uiWorkAttendanceStatisticsDay("1"), rows[attended + 1])
    }

    @Test
    fun outOfTheRangeTheButtonDoesNotClockIn() {
        // This fix is more than ten kilometres from the office, far outside the 300 m radius.
        device(31.3000 to 121.6000)
        val screen = clockInScreen(openMenu("Clock in", inMinutes(30), inMinutes(300)))
        AppRun.settle { texts(screen).any { it.startsWith(LanguagesHelper.uiWorkAttendanceNotAttendanceRange) } }
        screen.findViewById<View>(R.id.operation_layout).performClick()
        // A fixed wait is used because, when nothing is clocked, there is no change to wait for.
        AppRun.settle(500)
        assertTrue(texts(screen).none { it.startsWith(LanguagesHelper.uiWorkAttendanceClockInTime("")) })
        val month = AppRun.call(UrlHelper.getWorkAtdEmpAtdStatisticsDataUrl(), mapOf("year" to inYear(), "month" to inMonth()))
        // A record count of 0 in the server's monthly statistics shows that no clock-in was
        // stored, not just that none is displayed.
        assertEquals(0, month.getJSONObject("data").getJSONObject("record").getInt("count"))
    }

    @Test
    fun afterLeavingTheRangeARefreshShowsOutOfRangeAndTheButtonDoesNotClockIn() {
        device(office)
        val screen = clockInScreen(openMenu("Clock in", inMinutes(30), inMinutes(300)))
        AppRun.settle { texts(screen).any { it.startsWith(LanguagesHelper.uiWorkAttendanceEnteredAttendanceRange) } }
        // The device moves after the screen has loaded; the refresh tap below is what makes the
        // screen show the new place.
        device(31.3000 to 121.6000)
        screen.findViewById<View>(R.id.refresh_text_view).performClick()
        // Waits for the in-range text to disappear before checking for the out-of-range text.
        AppRun.settle { texts(screen).none { it.startsWith(LanguagesHelper.uiWorkAttendanceEnteredAttendanceRange) } }
        assertTrue(texts(screen).toString(), texts(screen).any { it.startsWith(LanguagesHelper.uiWorkAttendanceNotAttendanceRange) })
        screen.findViewById<View>(R.id.operation_layout).performClick()
        AppRun.settle(500)
        val month = AppRun.call(UrlHelper.getWorkAtdEmpAtdStatisticsDataUrl(), mapOf("year" to inYear(), "month" to inMonth()))
        assertEquals(0, month.getJSONObject("data").getJSONObject("record").getInt("count"))
    }

    @Test
    fun withoutALocationFixTheUpdateClockInIsRefused() {
        device(null)
        // Both nodes lie in the past, 300 and 30 minutes ago, so the screen offers to update a
        // clock-in.
        val main = openMenu("Clock in", inMinutes(-300), inMinutes(-30))
        // Both nodes are clocked in at the office through the server first, so there are clock-ins
        // on the screen to update.
        clockInAtOffice(1)
        clockInAtOffice(2)
        val screen = clockInScreen(main)
        AppRun.settle(1000)
        AppRun.withText(screen.window.decorView, LanguagesHelper.uiWorkAttendanceUpdateClockIn)!!.performClick()
        // The toast is read straight after the tap, with no settle, so the refusal comes before
        // any answer from the server.
        assertEquals(LanguagesHelper.hintNotGetTheLocation, ShadowToast.getTextOfLatestToast())
    }

    // ------------------------------------------------------------------ 25: calendar and supplementary clock-in

    @Test
    fun theCalendarMarksTheDaysAndAMissedNodesSupplementIsShownAsApplied() {
        device(office)
        // The first node was an hour ago and is never clocked, so today shows as lacking in the
        // calendar.
        val screen = clockInScreen(openMenu("Clock in", inMinutes(-60), inMinutes(300)))
        screen.findViewById<View>(R.id.statistics_layout).performClick()
        AppRun.settle(500)
        // The right button of the statistics view opens the calendar.
        screen.findViewById<View>(R.id.statistics_view).findViewById<View>(R.id.right_layout).performClick()
        val calendar = AppRun.follow(screen, WorkAttendanceCalendarActivity::class.java)
        AppRun.settle { AppRun.withText(calendar.window.decorView, LanguagesHelper.uiWorkAttendanceApplySupplement) != null }
        assertTrue(texts(calendar).toString(), texts(calendar).contains(LanguagesHelper.uiWorkAttendanceLack))
        AppRun.withText(calendar.window.decorView, LanguagesHelper.uiWorkAttendanceApplySupplement)!!.performClick()
        val form = AppRun.follow(calendar, WorkAttendanceOperationFormActivity::class.java)
        AppRun.settle(300)
        var certifier = AppRun.withText(form.window.decorView, LanguagesHelper.uiWorkAttendanceCertifier)!!
        // Climbs from the certifier label up to its item view, whose content_layout is the tap
        // target.
        while (certifier !is com.talvidor.crmv.views.WorkAttendanceSupplementClockInItemView) certifier = certifier.parent as View
        AppRun.tap(certifier.findViewById(R.id.content_layout))
        // The certifier tap asks for an employee pick; the test checks only the MODULE_ID of that
        // request and never answers it.
        assertEquals("employee", shadowOf(form).nextStartedActivityForResult.intent.getStringExtra("MODULE_ID"))
        // The title bar's right button submits the form, and the form finishing marks the submit
        // as done.
        form.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.settle { form.isFinishing }
        // Hands the form's result back to the calendar, which must then show the day's supplement
        // as applying.
        AppRun.returnResult(calendar, form)
        AppRun.settle { texts(calendar).contains(LanguagesHelper.uiWorkAttendanceApplying) }
        assertTrue(texts(calendar).toString(), texts(calendar).contains(LanguagesHelper.uiWorkAttendanceApplying))
    }

    // ------------------------------------------------------------------ 27: outworker clock-in

    private fun latestDialogTap(text: String) {
        // Taps the given text in the dialog shown most recently, such as an action sheet or a
        // confirm dialog, then waits 300 ms.
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        AppRun.withText(dialog.window!!.decorView, text)!!.performClick()
        AppRun.settle(300)
    }

    /** The screen once its state ([button]'s title) and the place have arrived. */
    private fun outworkerScreen(main: MainActivity, button: String): OutworkerClockInActivity {
        val screen = AppRun.follow(main, OutworkerClockInActivity::class.java)
        // Both the button title, which reflects the clock-in state, and a non-empty place text
        // must be present before the screen is returned.
        AppRun.settle { screen.findViewById<android.widget.TextView>(R.id.clock_in_btn_title_text_view).text == button &&
            screen.findViewById<android.widget.TextView>(R.id.location_text_view).text.isNotEmpty() }
        return screen
    }

    @Test
    fun theOutworkerGoesToWorkWithPlaceAndPhotoThenGoesOffWork() {
        device(office)
        val main = openMenu("Outworker clock-in")
        val screen = outworkerScreen(main, LanguagesHelper.uiOutworkerClockInGoToWorkClockIn)
        screen.findViewById<android.widget.EditText>(R.id.edit_text).setText("Visiting Lumen Retail")
        // The photo field is found by its model name, and the last child of its content layout
        // opens the source sheet.
        val photoField = screen.fieldViewList.first { it.getModel()?.name == "photo" }.findViewById<android.view.ViewGroup>(R.id.content_layout)
        photoField.getChildAt(photoField.childCount - 1).performClick()
        latestDialogTap(LanguagesHelper.sheetCamera)
        // The camera request is taken but never run; the test writes the picture itself.
        val camera = shadowOf(screen).nextStartedActivityForResult
        val bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
        // An 8x8 JPEG is written to the path the screen chose before the result is delivered, so
        // the file is there when RESULT_OK arrives.
        java.io.FileOutputStream(screen.photographFilePath!!).use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(screen).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null)
        // Waits until the photo field's value array is no longer empty.
        AppRun.settle { screen.fieldViewList.first { it.getModel()?.name == "photo" }.getModel()!!.valueJSONArray.isNotEmpty() }

        screen.findViewById<View>(R.id.clock_in_btn_layout).performClick()
        // Confirms the clock-in in the dialog that the button opens.
        latestDialogTap(LanguagesHelper.remindConfirm)
        AppRun.settle { screen.isFinishing }
        assertEquals(LanguagesHelper.hintClockInSuccess, ShadowToast.getTextOfLatestToast())
        // The record list is queried with isHw set to true, and its first entry is the clock-in
        // just stored.
        val stored = AppRun.call("${UrlHelper.serviceAddress}atdData/list", mapOf("isHw" to "true")).getJSONArray("data").getJSONObject(0)
        assertEquals(office.first, stored.getDouble("firstLatitude"), 1e-6)
        assertEquals("Visiting Lumen Retail", stored.getString("firstRemark"))
        val photo = org.json.JSONArray(stored.getString("firstPhoto")).getJSONObject(0)
        // An HTTP 200 for the stored photo's name under the server's upload path shows that the
        // file itself was sent, not just its name.
        assertEquals(200, (java.net.URL("${UrlHelper.serviceAddress}upload/${photo.getString("name")}").openConnection() as java.net.HttpURLConnection).responseCode)

        // Opening the menu again must show the next state, in which the button offers the off-work
        // clock-in.
        LoginScreen.tapWorkMenu(main, "Outworker clock-in")
        val again = outworkerScreen(main, LanguagesHelper.uiOutworkerClockInGoOffWorkClockIn)
        again.findViewById<View>(R.id.clock_in_btn_layout).performClick()
        latestDialogTap(LanguagesHelper.remindConfirm)
        AppRun.settle { again.isFinishing }
        // The state call's signOut flag confirms that the off-work clock-in was stored.
        assertTrue(AppRun.call(UrlHelper.getOutworkerClockInState(), mapOf()).getBoolean("signOut"))
    }

    @Test
    fun theOutworkersClockInRecordsListItsClockIn() {
        device(office)
        // The go-to-work clock-in is stored through the server before the menu opens, so the
        // screen starts in the off-work state with a record at Gate 5.
        val main = openMenu("Outworker clock-in") {
            AppRun.call(UrlHelper.getOutworkerClockInOfGoToWork(), mapOf("firstLatitude" to office.first, "firstLongtitude" to office.second, "firstLocation" to "Gate 5"))
        }
        val screen = outworkerScreen(main, LanguagesHelper.uiOutworkerClockInGoOffWorkClockIn)
        // AppRun.tap also checks that the link is shown and at least 24 dp each way, which
        // performClick would not.
        AppRun.tap(screen.findViewById(R.id.clock_in_record_text_view))
        val records = AppRun.follow(screen, ListActivity2::class.java)
        AppRun.settle { texts(records).contains("Gate 5") }
        assertTrue(texts(records).toString(), texts(records).containsAll(listOf("Alice Wang", "Gate 5")))
    }

    // ------------------------------------------------------------------ 28: clock-in browse

    /** Each employee row's name and the backgrounds of its marked days (green 1, red 2). */
    private fun browseRows(screen: ClockInBrowseActivity): Map<String, List<Int>> {
        // Only the rows that are currently drawn are read, as ClockInBrowseItemView children of
        // the list.
        val list = screen.findViewById<ListView>(R.id.list_view)
        return (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<com.talvidor.crmv.views.ClockInBrowseItemView>().associate { row ->
            val days = row.findViewById<android.view.ViewGroup>(R.id.calendar_layout)
            row.findViewById<android.widget.TextView>(R.id.title_text_view).text.toString() to (0 until days.childCount).map { days.getChildAt(it) }
                .filter { it.hasOnClickListeners() }.map {
                    // A cell's state comes from the drawable resource its background was made
                    // from; any other drawable counts as 0.
                    when (shadowOf(it.background).createdFromResId) { R.drawable.clock_in_browse_day_green_shape -> 1; R.drawable.clock_in_browse_day_red_shape -> 2; else -> 0 }
                }
        }
    }

    @Test
    fun theBrowseShowsEachEmployeesDaysByStateAndFiltersByBranch() {
        val screen = AppRun.follow(openMenu("Clock-in browse"), ClockInBrowseActivity::class.java)
        // Waits until the rows of three employees are drawn.
        AppRun.settle { browseRows(screen).size == 3 }
        val rows = browseRows(screen)
        // Chen Wei has exactly one green day and Zhou Lin exactly one red day.
        assertEquals(rows.toString(), listOf(1), rows["Chen Wei"])
        assertEquals(rows.toString(), listOf(2), rows["Zhou Lin"])
        assertTrue(texts(screen).toString(), texts(screen).contains("Service（Shanghai branch）"))

        // The branches load apart from the rows: the sheet is opened again until they are in it, as a user would.
        AppRun.settle(10000) {
            // Each try within the 10 s opens the branch sheet, waits 200 ms, and dismisses the
            // sheet if the branch is missing, so the next try opens a fresh one.
            screen.findViewById<View>(R.id.select_branch_text_view).performClick()
            AppRun.settle(200)
            val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog()
            (AppRun.withText(sheet.window!!.decorView, "Hangzhou branch") != null).also { if (!it) sheet.dismiss() }
        }
        // Picking the branch must reload the list with that branch's employees only.
        latestDialogTap("Hangzhou branch")
        AppRun.settle { browseRows(screen).size == 1 }
        assertEquals(setOf("Zhou Lin"), browseRows(screen).keys)
    }

    @Test
    fun aBrowseDayTapListsThatEmployeesClockInOfThatDay() {
        val screen = AppRun.follow(openMenu("Clock-in browse"), ClockInBrowseActivity::class.java)
        AppRun.settle { browseRows(screen).size == 3 }
        val list = screen.findViewById<ListView>(R.id.list_view)
        // Finds Chen Wei's row by its text, then takes its calendar of days.
        val days = (0 until list.childCount).map { list.getChildAt(it) }.first { AppRun.withText(it, "Chen Wei") != null }
            .findViewById<android.view.ViewGroup>(R.id.calendar_layout)
        // single fails unless exactly one day in that row is clickable.
        AppRun.tap((0 until days.childCount).map { days.getChildAt(it) }.single { it.hasOnClickListeners() })
        val day = AppRun.follow(screen, ListActivity2::class.java)
        AppRun.settle { texts(day).contains("08:52") }
        // Only Chen Wei's clock-in of that day is listed, with its two times, and Zhou Lin is
        // absent.
        assertTrue(texts(day).toString(), texts(day).containsAll(listOf("Chen Wei", "08:52", "18:03")) && "Zhou Lin" !in texts(day))
    }

    // ------------------------------------------------------------------ 30: clock-in reminders

    private fun reminderSwitch(settings: SystemSettingActivity): View {
        // Climbs from the attendance-notice label to its setting row and returns that row's
        // switch.
        var row = AppRun.withText(settings.window.decorView, LanguagesHelper.uiMineAttendanceNotice)!!
        while (row !is com.talvidor.crmv.views.SystemSettingSwitchItem) row = row.parent as View
        return row.findViewById(R.id.switch_button)
    }

    @Test
    fun theReminderSwitchSchedulesTheDaysRemindersAndOffRemovesThem() {
        // The sign-in node is 2 minutes ahead, so the 3-minute advance below passes it.
        val signIn = inMinutes(2)
        val main = openMenu("Clock in", signIn, inMinutes(10))
        // The settings screen is built directly with SETTING_TYPE 1, the page that holds the
        // attendance-notice switch.
        val settings = org.robolectric.Robolectric.buildActivity(SystemSettingActivity::class.java,
            android.content.Intent(main, SystemSettingActivity::class.java).putExtra("SETTING_TYPE", 1)).setup().get()
        reminderSwitch(settings).performClick()
        // The switch's requests are answered before the looper's clock is moved.
        AppRun.answered()
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
        // Advances the main looper's clock by 3 minutes: past the sign-in node at 2 minutes but
        // before the second node at 10.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(3))
        assertEquals(1, notifications.allNotifications.size)
        // Exactly one notification is posted, and its text must end with the sign-in node's time.
        assertEquals("上班打卡 $signIn", notifications.allNotifications[0].extras.getCharSequence("android.text").toString())

        // The second tap turns the reminders off.
        reminderSwitch(settings).performClick()
        AppRun.answered()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(12))
        // After 12 minutes, past both nodes, no notification remains: the one already posted is
        // gone and the 10-minute one never appears.
        assertEquals(0, notifications.allNotifications.size)
    }

    // ------------------------------------------------------------------ 26: shift clock-in

    /** Today's early shift (every day of the seeded rotation has it) from [start] to [end]. */
    private fun setEarlyShift(start: String, end: String) = setShift(801, "startTime" to start, "endTime" to end)

    /** The go-to-work row of today's early shift card: the one so titled on the clock-in screen, the first in the records (newest first). */
    private fun earlyShiftRow(root: View, records: Boolean = false): View {
        // Walks the whole view tree and collects cards of both shift view types whose title
        // contains Early shift, in tree order, because more than one such card can be present.
        val cards = ArrayList<View>()
        fun walk(view: View) {
            if ((view is com.talvidor.crmv.views.SchedulingAttendanceShiftsView || view is com.talvidor.crmv.views.SchedulingAttendanceRecordShiftsView) &&
                view.findViewById<android.widget.TextView>(R.id.title_text_view)?.text?.contains("Early shift") == true) cards.add(view)
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        // An empty collection makes first() or last() throw, which callers that poll must catch.
        return (if (records) cards.first() else cards.last()).findViewById(R.id.go_to_work_view)
    }

    private fun shiftScreen(main: MainActivity): SchedulingAttendanceActivity {
        val screen = AppRun.follow(main, SchedulingAttendanceActivity::class.java)
        // Waits for the first list row, then 300 ms more for the other cards.
        AppRun.settle { screen.findViewById<ListView>(R.id.list_view).childCount > 0 }
        AppRun.settle(300)
        return screen
    }

    @Test
    fun theShiftClockInIsStoredAndItsRemarkIsAddedButNotAnEmptyOne() {
        device(office)
        // The early shift is set to run from 30 to 300 minutes ahead before the menu opens.
        val screen = shiftScreen(openMenu("Shift clock-in") { setEarlyShift(inMinutes(30), inMinutes(300)) })
        earlyShiftRow(screen.window.decorView).findViewById<View>(R.id.clock_in_text_view).performClick()
        // The checks below start only once the remark link of that row is shown.
        AppRun.settle { earlyShiftRow(screen.window.decorView).findViewById<View>(R.id.fill_in_remark_text_view).isShown }
        assertEquals(LanguagesHelper.hintClockInSuccess, ShadowToast.getTextOfLatestToast())
        assertEquals(LanguagesHelper.uiSchedulingAttendanceClockInTime(inMinutes(0)),
            earlyShiftRow(screen.window.decorView).findViewById<android.widget.TextView>(R.id.atd_time_text_view).text.toString())

        earlyShiftRow(screen.window.decorView).findViewById<View>(R.id.fill_in_remark_text_view).performClick()
        val remark = screen.findViewById<View>(R.id.fill_in_remark_view)
        // Submitting with an empty remark must fail with the submit-failure toast.
        remark.findViewById<View>(R.id.submit_text_view).performClick()
        AppRun.settle { ShadowToast.getTextOfLatestToast() == LanguagesHelper.errorSubmitFailure }
        assertEquals(LanguagesHelper.errorSubmitFailure, ShadowToast.getTextOfLatestToast())
        remark.findViewById<android.widget.EditText>(R.id.remark_edit_text).setText("Opened the store")
        remark.findViewById<View>(R.id.submit_text_view).performClick()
        // The remark-state text of the row must appear once a non-empty remark is stored.
        AppRun.settle { earlyShiftRow(screen.window.decorView).findViewById<View>(R.id.remark_state_text_view).isShown }
        assertEquals(LanguagesHelper.hintSubmitSuccess, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutALocationFixTheShiftClockInIsRefused() {
        device(null)
        val screen = AppRun.follow(openMenu("Shift clock-in") { setEarlyShift(inMinutes(30), inMinutes(300)) }, SchedulingAttendanceActivity::class.java)
        AppRun.settle(2000)
        earlyShiftRow(screen.window.decorView).findViewById<View>(R.id.clock_in_text_view).performClick()
        // The toast is read straight after the tap, with no settle in between.
        assertEquals(LanguagesHelper.hintNotGetTheLocation, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theShiftCalendarAndTheRecordsShowTheMonthAndTheClockInsPlace() {
        device(office)
        val main = openMenu("Shift clock-in") {
            // Stores today's go-to-work clock-in of shift 801 at Gate 2 before the screen opens.
            AppRun.call(UrlHelper.getSchedulingAttendanceSaveMobileAtdScheduleInfo(), mapOf("atdScheduleGroupId" to 701, "timeSetId" to 801, "isSin" to true,
                "atdScheduleDate" to SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date()), "latitude" to office.first, "longtitude" to office.second, "location" to "Gate 2"))
        }
        val screen = shiftScreen(main)
        // A new fix away from the office, which the locate tap must turn into a new place name on
        // the screen.
        device(31.2450 to 121.4900)
        AppRun.tap(screen.findViewById(R.id.location_image_view))
        // The positioning toast shows at the tap, before the place name arrives.
        assertEquals(LanguagesHelper.hintPositioning, ShadowToast.getTextOfLatestToast())
        AppRun.settle { screen.findViewById<android.widget.TextView>(R.id.location_text_view).text.contains("Bund Quay") }
        assertTrue(screen.findViewById<android.widget.TextView>(R.id.location_text_view).text.contains("Bund Quay"))
        screen.findViewById<View>(R.id.quick_layout).performClick()
        val calendar = AppRun.follow(screen, SchedulingAttendanceCalendarActivity::class.java)
        AppRun.settle { texts(calendar).any { it.contains("Early shift") } }
        assertTrue(texts(calendar).toString(), texts(calendar).any { it.contains("Early shift") })

        // The screen's right text opens the records screen.
        screen.findViewById<View>(R.id.right_text_view).performClick()
        val records = AppRun.follow(screen, SchedulingAttendanceRecordActivity::class.java)
        // Until the card exists, earlyShiftRow throws on an empty list, so runCatching counts that
        // as not ready yet.
        AppRun.settle { runCatching { earlyShiftRow(records.window.decorView, true).findViewById<View>(R.id.show_location_view).isShown }.getOrDefault(false) }
        AppRun.tap(earlyShiftRow(records.window.decorView, true).findViewById(R.id.show_location_view))
        val place = AppRun.follow(records, SchedulingAttendanceShowLocationActivity::class.java)
        // The place screen shows the clock-in's place together with the address 88 Century Avenue.
        assertTrue(texts(place).toString(), texts(place).containsAll(listOf("Gate 2", "88 Century Avenue")))
    }

    /** The titles of the shift cards on the clock-in screen, top to bottom. */
    private fun shiftTitles(screen: SchedulingAttendanceActivity): List<String> {
        val list = screen.findViewById<ListView>(R.id.list_view)
        // Only SchedulingAttendanceShiftsView rows count, so other rows in the list are skipped.
        return (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<com.talvidor.crmv.views.SchedulingAttendanceShiftsView>()
            .map { it.findViewById<android.widget.TextView>(R.id.title_text_view).text.toString() }
    }

    /** [day]'s shifts as the month's schedule (the shift calendar's) gives them. */
    private fun shiftsOf(day: Date): List<JSONObject> {
        // The day's year and month, as the month call takes them.
        val (year, month) = SimpleDateFormat("yyyy-MM", Locale.ROOT).format(day).split("-").map { it.toInt() }
        val days = AppRun.call(UrlHelper.getSchedulingAttendanceSendAtdScheduleByMonth(), mapOf("year" to year, "month" to month)).getJSONArray("data")
        val ymd = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(day)
        // first throws if the month's data has no entry for that day.
        val timeSets = (0 until days.length()).map { days.getJSONObject(it) }.first { it.getString("date") == ymd }.getJSONArray("timeSets")
        return (0 until timeSets.length()).map { timeSets.getJSONObject(it) }
    }

    /**
     * The fields are spread after id, so a field named id among them would replace it.
     */
    private fun setShift(id: Int, vararg fields: Pair<String, Any>) =
        assertTrue(AppRun.call("${UrlHelper.serviceAddress}atdTimeSet/update", mapOf("id" to id, *fields)).getBoolean("success"))

    @Test
    fun afterADayOfDayShiftsTheShiftScreenListsTodaysShiftsOnce() {
        device(office)
        // The seeded night shift ends the same day, so yesterday had day shifts only.
        val screen = shiftScreen(openMenu("Shift clock-in") { setShift(803, "endTime" to "23:30", "isEndTimeNextDay" to false) })
        // The screen's card titles must equal today's schedule exactly and in order, with nothing
        // carried over from yesterday.
        assertEquals(shiftsOf(Date()).map { it.getString("name") }, shiftTitles(screen))
    }

    @Test
    fun afterANightShiftTheShiftScreenListsItFirstThenTodaysShifts() {
        device(office)
        // Every day's first shift becomes a night shift, so yesterday had one.
        val screen = shiftScreen(openMenu("Shift clock-in") {
            // Shift 801 becomes a 22:00 to 06:00 shift that ends the next day.
            setShift(801, "name" to "Night watch", "startTime" to "22:00", "endTime" to "06:00", "isEndTimeNextDay" to true)
        })
        // Yesterday is taken as now minus 24 hours, and only its shifts ending the next day are
        // expected on today's screen.
        val yesterdaysNightShifts = shiftsOf(Date(System.currentTimeMillis() - 24 * 3600 * 1000L)).filter { it.getBoolean("isEndTimeNextDay") }
        assertEquals("Night watch", shiftTitles(screen).first())
        // Yesterday's night shifts come first, then today's shifts in schedule order.
        assertEquals((yesterdaysNightShifts + shiftsOf(Date())).map { it.getString("name") }, shiftTitles(screen))
    }

    // ------------------------------------------------------------------ 29: the old four-slot clock-in and sign point

    private fun oldClockIn(): AttendenceActivity {
        val screen = AppRun.follow(openMenu("Attendance"), AttendenceActivity::class.java)
        // A fixed 1 s wait for the screen's requests, since there is no single view to wait for.
        AppRun.settle(1000)
        return screen
    }

    private fun slot(screen: AttendenceActivity, id: Int) = screen.findViewById<android.widget.TextView>(id)

    @Test
    fun theFourSlotsClockInAndOutAndTheSignPointIsShown() {
        device(office)
        val screen = oldClockIn()
        // The four slot times must all be on screen.
        assertTrue(texts(screen).toString(), texts(screen).containsAll(listOf("09:00", "12:00", "13:00", "18:00")))
        // Tapping the afternoon off-work slot before any sign-in must give the without-sign-on
        // toast.
        slot(screen, R.id.attendence_offwork_afternoon).performClick()
        assertEquals(screen.getString(R.string.attendance_withoutsignon), ShadowToast.getTextOfLatestToast())

        slot(screen, R.id.attendence_towork_morning).performClick()
        // Each tap waits for its slot's confirmation view before the next slot is tapped.
        AppRun.settle { slot(screen, R.id.attendence_towork_morning_ok).isShown }
        slot(screen, R.id.attendence_offwork_morning).performClick()
        AppRun.settle { slot(screen, R.id.attendence_offwork_morning_ok).isShown }
        // The expected text of the sign-out success toast.
        assertEquals("签退成功", ShadowToast.getTextOfLatestToast())
        // signPeriod 1 selects the stored record, whose sign-out latitude is compared as text with
        // the office latitude.
        val stored = AppRun.call(UrlHelper.getRecordUrl("attendance_data"), mapOf("signPeriod" to "1")).getJSONArray("data").getJSONObject(0)
        assertEquals(office.first.toString(), stored.getString("signOutLatitude"))

        screen.findViewById<View>(R.id.location_click).performClick()
        val point = AppRun.follow(screen, SignAndQuitActivity::class.java)
        // The sign-point screen shows the point's address and the value 300.
        assertTrue(texts(point).toString(), texts(point).containsAll(listOf("88 Century Avenue", "300")))
    }

    @Test
    fun theFourSlotHistoryListsMySignIns() {
        device(office)
        val screen = oldClockIn()
        // AppRun.tap also checks that the slot is drawn and large enough to tap.
        AppRun.tap(slot(screen, R.id.attendence_towork_morning))
        AppRun.settle { slot(screen, R.id.attendence_towork_morning_ok).isShown }
        AppRun.tap(screen.findViewById(R.id.attendence_barhistory))
        val history = AppRun.follow(screen, ListActivity2::class.java)
        AppRun.settle { texts(history).contains("Morning") }
        // The history must list today's date and the Morning period.
        assertTrue(texts(history).toString(), texts(history).containsAll(listOf(SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date()), "Morning")))
    }

    @Test
    fun outOfTheSignPointsRangeTheSlotIsNotClocked() {
        device(31.3000 to 121.6000)
        val screen = oldClockIn()
        slot(screen, R.id.attendence_towork_morning).performClick()
        AppRun.settle(1000)
        // The out-of-range toast, together with a record total of 0 on the server, shows that the
        // slot tap stored nothing.
        assertEquals(LanguagesHelper.uiWorkAttendanceNotAttendanceRange, ShadowToast.getTextOfLatestToast())
        assertEquals(0, AppRun.call(UrlHelper.getRecordUrl("attendance_data"), mapOf()).getInt("total"))
    }
}
