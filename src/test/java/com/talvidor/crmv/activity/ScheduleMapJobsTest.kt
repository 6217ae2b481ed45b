/*
 * Drives the app's schedule, visit schedule, route plan, map, track, nearby-customer and
 * field-visit screens end to end under Robolectric, against the seeded server that AppRun starts.
 * The checks read list rows, map overlays, toasts and records fetched back from that server. Each
 * test logs in through LoginScreen, reaches a screen from the Work tab menu, then moves between
 * activities by following started intents and handing results back with AppRun. Map state is read
 * by reflection on MapView internals: overlays, the info window and the camera target. Calendar
 * taps are placed from the month view's measured size, so their coordinates depend on layout.
 * openSchedule and openRoutePlan start the server themselves, but callers of openVisitSchedule,
 * openTracks and openFieldVisit must call AppRun.startServer() first.
 */
package com.talvidor.crmv.activity

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.support.v7.widget.Toolbar
import com.talvidor.crmv.AppRun
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.UrlHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Schedules, visit schedule, route plan, maps, tracks, nearby customers and field visits (seed: records-schedule.json, schedule-places.json). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class ScheduleMapJobsTest {
    /**
     * JUnit runs this after every test, whether it passed or failed, so AppRun.answered() is
     * called once at the end of each test.
     */
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    // ------------------------------------------------------------------ helpers

    private fun tap(view: View, x: Float, y: Float) {
        // Both events share the down time t, and the up event is stamped 50 ms later, well under
        // the platform's long-press timeout, so the pair reads as a plain tap.
        val t = SystemClock.uptimeMillis()
        // The coordinates are in the view's own space, because the events go straight to the view
        // rather than through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // AppRun.settle(300) is called before returning, so the caller's next step runs after the
        // tap has been handled.
        AppRun.settle(300)
    }

    /** On a month view of either calendar (header 40dp with arrows, week row 28dp, six rows of days, weeks from Sunday): a tap on [day]. */
    private fun tapDay(monthView: View, year: Int, month: Int, day: Int) {
        // Density turns the 68dp offset (40dp header plus 28dp week row) into pixels.
        val density = RuntimeEnvironment.getApplication().resources.displayMetrics.density
        val cellWidth = monthView.width / 7f
        // clear() drops the current time so only the date is set, and month is 1-based here while
        // Calendar's is 0-based. The result is the 1st's column, with Sunday as 0. For November
        // 2026 the 1st is a Sunday, so first is 0.
        val first = java.util.Calendar.getInstance().apply { clear(); set(year, month - 1, 1) }.get(java.util.Calendar.DAY_OF_WEEK) - 1
        val top = 68 * density
        // The six week rows share whatever height is left below the header and week row equally.
        val cellHeight = (monthView.height - top) / 6f
        // Worked case: 2026-11-10 with first 0 gives cell 9, which is column 9 % 7 = 2 and row 9 /
        // 7 = 1. Day 20 gives cell 19, which is column 5 and row 2.
        val cell = first + day - 1
        // The +0.5 aims at the cell's centre. On a 700px-wide view the cell width is 100, so day
        // 10 is tapped at x = 250 and y = top + 1.5 cell heights.
        tap(monthView, cellWidth * (cell % 7 + 0.5f), top + cellHeight * (cell / 7 + 0.5f))
    }

    /** On a month view showing today's month: pages to [year]-[month] with the header's arrows, then taps [day]. */
    private fun pickDay(monthView: View, year: Int, month: Int, day: Int) {
        val density = RuntimeEnvironment.getApplication().resources.displayMetrics.density
        val today = java.util.Calendar.getInstance()
        val cellWidth = monthView.width / 7f
        // The difference is in months, with today's 0-based MONTH shifted by +1. From September
        // 2026 to November 2026 it is 2026*12+11 − (2026*12+8+1) = 2, so two forward pages. A
        // negative value pages back, and zero pages nowhere.
        var pages = year * 12 + month - (today.get(java.util.Calendar.YEAR) * 12 + today.get(java.util.Calendar.MONTH) + 1)
        while (pages != 0) {
            // Forward taps the right arrow at the centre of the last column's width, and backward
            // taps the left arrow at the first column's. Both are 10dp from the top, inside the
            // 40dp header.
            tap(monthView, if (pages > 0) monthView.width - cellWidth / 2 else cellWidth / 2, 10 * density)
            pages += if (pages > 0) -1 else 1
            // Each page change gets time to finish before the next arrow tap, or before the day
            // tap reads the new page.
            AppRun.settle(1500)
        }
        // tapDay assumes the page now shown is the target month, which holds only if the view
        // started on today's month.
        tapDay(monthView, year, month, day)
    }

    /**
     * Collects, row by row in child order, the non-blank texts of every TextView in each row,
     * depth first. Only rows that are laid out as children count, so scrolled-away rows of a
     * ListView or RecyclerView are missing. A row with a name and an address adds two entries.
     */
    private fun rowTexts(list: android.view.ViewGroup): List<String> = (0 until list.childCount).flatMap { i ->
        val texts = ArrayList<String>()
        fun walk(v: View) {
            // EditText extends TextView, so filled-in edit fields are collected as well.
            if (v is android.widget.TextView && v.text.isNotBlank()) texts.add(v.text.toString())
            if (v is android.view.ViewGroup) for (c in 0 until v.childCount) walk(v.getChildAt(c))
        }
        walk(list.getChildAt(i))
        texts
    }

    /** On the Work tab, with its collapsed groups opened (a group shows its first row only), a tap on the menu [title]. */
    private fun tapMenu(main: MainActivity, title: String) {
        // The Work tab is selected first. The wait until "Customers" shows means the tab's menu
        // has been built before any search for the title.
        main.findViewById<View>(R.id.work_radio_button).performClick()
        AppRun.settle { AppRun.withText(main.window.decorView, "Customers") != null }
        fun expand(view: View) {
            // A group is opened by clicking its right image, and only when that image is shown.
            // Other view groups are searched recursively.
            if (view is com.talvidor.crmv.views.WorkMenuGroupView) view.findViewById<View>(R.id.right_image_view).takeIf { it.isShown }?.performClick()
            else if (view is android.view.ViewGroup) for (i in 0 until view.childCount) expand(view.getChildAt(i))
        }
        // Expansion runs only when the title is not already visible, so groups are left alone when
        // the item can be reached directly.
        if (AppRun.withText(main.window.decorView, title) == null) expand(main.window.decorView)
        AppRun.settle(200)
        LoginScreen.tapWorkMenu(main, title)
    }

    /** Waits for [from] to start a [type] and starts it; other intents started meanwhile (none of this job's) are passed over. */
    private fun <T : android.app.Activity> followStarted(from: android.app.Activity, type: Class<T>): T {
        AppRun.settle {
            // Each queued intent for another class is popped and dropped. An intent with no
            // component counts as another class, since null differs from the name. The loop stops
            // at a match or an empty queue.
            while (shadowOf(from).peekNextStartedActivity()?.let { it.component?.className != type.name } == true) shadowOf(from).nextStartedActivity
            // The wait ends only once the head of the queue is an intent for type. Intents that
            // arrive later are filtered on the next poll.
            shadowOf(from).peekNextStartedActivity() != null
        }
        // By now the matching intent is first in the queue, so AppRun.follow acts on it.
        return AppRun.follow(from, type)
    }

    /**
     * This is the application-wide latest PopupWindow. Both the toolbar's add menu and the title's
     * tab popup are reached through it.
     */
    private fun latestPopup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    // ------------------------------------------------------------------ 31 schedule calendar

    private fun openSchedule(): ScheduleActivity {
        // The server is started here, so openSchedule's callers need not start it.
        AppRun.startServer()
        val main = LoginScreen.openMain()
        tapMenu(main, "Schedule")
        return AppRun.follow(main, ScheduleActivity::class.java).also { AppRun.settle(500) }
    }

    /**
     * This list shows the schedules of the day last picked on the calendar.
     */
    private fun scheduleList(schedule: ScheduleActivity) = schedule.findViewById<ListView>(R.id.list_mark)

    /**
     * The CalendarView's viewPager is the view that pickDay and tapDay tap on and measure.
     */
    private fun scheduleMonth(schedule: ScheduleActivity) =
        schedule.findViewById<com.calendarview.CalendarView>(R.id.calendarView).viewPager

    private fun toolbarItem(schedule: ScheduleActivity, index: Int) {
        // The cast to MenuBuilder exposes performItemAction, which runs a menu item as if the user
        // chose it. Index 0 opens the add popup and index 1 opens the owner search.
        val menu = schedule.findViewById<Toolbar>(R.id.list_toolbar).menu as android.support.v7.view.menu.MenuBuilder
        menu.performItemAction(menu.getItem(index), 0)
        AppRun.settle(300)
    }

    @Test
    fun theCalendarMarksTheMonthsSchedulesAndAPickedDayListsItsOwn() {
        val schedule = openSchedule()
        // Per the assertion below, the seed has schedules on November 10, 20 and 21 of 2026.
        pickDay(scheduleMonth(schedule), 2026, 11, 10)
        // The wait ends when three rows are laid out. The filter below then keeps only the subject
        // lines of those rows.
        AppRun.settle { scheduleList(schedule).childCount == 3 }
        assertEquals(listOf("Visit Northwind", "Drop in at the new site", "Visit Harbor"),
            rowTexts(scheduleList(schedule)).filter { it.startsWith("Visit") || it.startsWith("Drop") })
        val month = scheduleMonth(schedule)
        // The private "schemes" field is read from the pager's own class only, not its
        // superclasses, unlike field() below.
        val marks = month.javaClass.getDeclaredField("schemes").apply { isAccessible = true }.get(month) as Collection<*>
        // The marks are compared as a set of day numbers, so their order and any repeats do not
        // matter.
        assertEquals(setOf(10, 20, 21), marks.map { (it as com.calendarview.Calendar).day }.toSet())
    }

    /** Opens the add form from the toolbar's add menu (first entry of its popup). */
    private fun openAddForm(schedule: ScheduleActivity): FormActivity {
        // Toolbar item 0 opens a popup list. Position 0 of that list is the add form, and position
        // 1 is the route plan (see openRoutePlan).
        toolbarItem(schedule, 0)
        // performItemClick is given no view, position 0 and id 0, which is enough to fire the
        // list's item-click listener.
        latestPopup().contentView.findViewById<ListView>(R.id.list).performItemClick(null, 0, 0)
        // Nothing is followed until a start intent has actually been queued.
        AppRun.settle { shadowOf(schedule).peekNextStartedActivity() != null }
        val form = AppRun.follow(schedule, FormActivity::class.java)
        // A non-null adapter on the field list means the form's fields have loaded and rows can be
        // tapped.
        AppRun.settle { form.findViewById<ListView>(R.id.list_view).adapter != null }
        return form
    }

    private fun submit(form: FormActivity) {
        // right_layout in the title bar is the submit or confirm action here, in FieldEditActivity
        // and in the photo list.
        form.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        // The wait is up to 2000 or until the form finishes. A refused form stays open, so callers
        // check isFinishing themselves.
        AppRun.settle(2000) { form.isFinishing }
    }

    @Test
    fun aScheduleAddedThroughTheFormIsListedOnItsDay() {
        val schedule = openSchedule()
        val form = openAddForm(schedule)
        // Row 0 is the subject field, which is the one the refusal test below leaves empty.
        AppRun.tapRow(form.findViewById(R.id.list_view), 0)
        val edit = AppRun.follow(form, FieldEditActivity::class.java)
        edit.findViewById<android.widget.EditText>(R.id.content_edit_text).setText("Lunch with Harbor")
        // The edit screen is confirmed first, then its result is handed back to the form with
        // returnResult.
        edit.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.returnResult(form, edit)
        submit(form)
        assertTrue(form.isFinishing)
        val today = java.util.Calendar.getInstance()
        // The new schedule is looked for on today's date. Here pickDay computes zero pages and
        // only taps the day.
        pickDay(scheduleMonth(schedule), today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH) + 1, today.get(java.util.Calendar.DAY_OF_MONTH))
        AppRun.settle { rowTexts(scheduleList(schedule)).contains("Lunch with Harbor") }
        // The message argument prints all row texts if the assertion fails.
        assertTrue(rowTexts(scheduleList(schedule)).toString(), rowTexts(scheduleList(schedule)).containsAll(listOf("Lunch with Harbor", "Alice Wang")))
    }

    @Test
    fun aScheduleWithoutSubjectIsRefusedByTheForm() {
        val form = openAddForm(openSchedule())
        submit(form)
        // The toast text must match exactly. The form must also stay open.
        assertEquals("Subject是必填项", ShadowToast.getTextOfLatestToast())
        assertTrue(!form.isFinishing)
    }

    @Test
    fun theOwnerSearchShowsAnotherEmployeesSchedules() {
        val schedule = openSchedule()
        pickDay(scheduleMonth(schedule), 2026, 11, 10)
        // Toolbar item 1 opens the owner list (owner_list) on the schedule screen.
        toolbarItem(schedule, 1)
        val owners = schedule.findViewById<ListView>(R.id.owner_list)
        // The wait needs at least two owners in the adapter before a row is searched.
        AppRun.settle { (owners.adapter?.count ?: 0) >= 2 }
        // first() throws NoSuchElementException when no laid-out owner row shows "Erin Song".
        val erin = (0 until owners.childCount).first { AppRun.withText(owners.getChildAt(it), "Erin Song") != null }
        AppRun.tapRow(owners, erin)
        AppRun.settle { rowTexts(scheduleList(schedule)).contains("Erin demo") }
        // Only Erin's demo entry may remain among subject-like lines. The earlier "Visit" rows
        // must be gone.
        assertEquals(listOf("Erin demo"), rowTexts(scheduleList(schedule)).filter { it.contains("demo") || it.startsWith("Visit") })
    }

    @Test
    fun theSummaryTabListsTheDaysDoneSchedulesWithTheirSummaries() {
        val schedule = openSchedule()
        pickDay(scheduleMonth(schedule), 2026, 11, 20)
        // Tapping the toolbar title opens a popup holding a RadioGroup of list tabs.
        schedule.findViewById<View>(R.id.toolbar_title).performClick()
        val tabs = latestPopup().contentView.findViewById<RadioGroup>(R.id.list_pop)
        // check() with the second button's id fires the group's checked-change listener, which is
        // what switches the list.
        tabs.check((tabs.getChildAt(1) as RadioButton).id)
        AppRun.settle { rowTexts(scheduleList(schedule)).contains("Lumen agreed to a trial") }
        assertTrue(rowTexts(scheduleList(schedule)).toString(), rowTexts(scheduleList(schedule)).contains("Lumen agreed to a trial"))
    }

    // ------------------------------------------------------------------ 32 visit schedule

    private fun openVisitSchedule(): Schedule2Activity {
        // No server is started here, so each caller calls AppRun.startServer() before this.
        val main = LoginScreen.openMain()
        tapMenu(main, "Visit schedule")
        // followStarted skips any other activity started from the main screen before the visit
        // schedule.
        return followStarted(main, Schedule2Activity::class.java).also { AppRun.settle(500) }
    }

    @Test
    fun theVisitScheduleCountsThePickedDaysPlannedAndTemporaryVisits() {
        AppRun.startServer()
        val visits = openVisitSchedule()
        val calendar = visits.findViewById<View>(R.id.calendar_view)
        pickDay(calendar, 2026, 11, 12)
        val list = visits.findViewById<ListView>(R.id.list_view)
        // The day list has two rows, whose counts are compared in row order below.
        AppRun.settle { list.childCount == 2 }
        // On 2026-11-12 the first row's count is 0 and the second row's is 1.
        assertEquals(listOf("0个", "1个"), rowTexts(list).filter { it.endsWith("个") })
        // The calendar is already on November, so only the day is tapped, without paging.
        tapDay(calendar, 2026, 11, 10)
        // No extra wait is made here. The counts must already have changed within the tap's own
        // settle.
        assertEquals(listOf("2个", "0个"), rowTexts(list).filter { it.endsWith("个") })
        AppRun.tapRow(list, 0)
        val follows = AppRun.follow(visits, ListActivity2::class.java)
        // The list opened from the first row receives search conditions as a JSON string, and the
        // string must include searchFieldValue [1].
        assertTrue(follows.intent.getStringExtra("ENTER_SEARCH_CONDITIONS")!!.contains("\"searchFieldValue\":[1]"))
    }

    /** The visit list that 2026-11-10's planned visits (its first row) open on the visit schedule. */
    private fun openPlannedVisits(): ListActivity2 {
        val visits = openVisitSchedule()
        pickDay(visits.findViewById(R.id.calendar_view), 2026, 11, 10)
        val days = visits.findViewById<ListView>(R.id.list_view)
        AppRun.settle { days.childCount == 2 }
        // On 2026-11-10 the row showing "2个" is the first row, per the counts checked above.
        AppRun.tapRowWithText(days, "2个")
        return AppRun.follow(visits, ListActivity2::class.java)
    }

    @Test
    fun theVisitListShowsItsDates() {
        AppRun.startServer()
        val rows = openPlannedVisits().findViewById<ListView>(R.id.list_view)
        AppRun.settle { rows.childCount == 2 }
        // Both laid-out visit rows carry the date 2026-11-10.
        assertEquals(listOf("2026-11-10", "2026-11-10"), rowTexts(rows).filter { it.startsWith("2026") })
    }

    // ------------------------------------------------------------------ maps

    private fun setLocation(latitude: Double, longitude: Double) {
        // Both location permissions are granted before the fix is set, so permission checks in the
        // app pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
        val location = android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
            // The accuracy is 10 m, and the fix time is now.
            this.latitude = latitude; this.longitude = longitude; accuracy = 10f; time = System.currentTimeMillis()
        }
        // The fix becomes the GPS provider's last known location in the shadow LocationManager.
        shadowOf(manager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, location)
    }

    /**
     * Walks from the object's class up through its superclasses and returns the first declared
     * field with that name, made accessible. A field whose value is null returns null.
     */
    private fun field(target: Any, name: String): Any? {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            try {
                return type.getDeclaredField(name).apply { isAccessible = true }.get(target)
            } catch (e: NoSuchFieldException) {
                // A field missing at this level moves the search to the superclass. Past Object
                // the loop ends and the AssertionError names the field.
                type = type.superclass
            }
        }
        throw AssertionError("no field $name")
    }

    /**
     * map.map is the map object behind the view, and its private overlays list holds every marker
     * and line drawn.
     */
    private fun overlays(map: com.baidu.mapapi.map.MapView) = field(map.map, "overlays") as List<*>

    /**
     * The markers are returned in overlay order, which the tests index into, as in
     * markers(map)[1].
     */
    private fun markers(map: com.baidu.mapapi.map.MapView) = overlays(map).filterIsInstance<com.baidu.mapapi.map.Marker>()

    /**
     * Each overlay's options are read, the PolylineOptions are kept, and each one's point count is
     * returned. For example, [3, 2] is two lines with three and two points. An overlay with no
     * options field makes field() throw.
     */
    private fun polylinePoints(map: com.baidu.mapapi.map.MapView) = overlays(map).map { field(it!!, "options") }
        .filterIsInstance<com.baidu.mapapi.map.PolylineOptions>().map { (field(it, "points") as List<*>).size }

    /** A tap on [marker] where the map draws it. */
    private fun tapMarker(map: com.baidu.mapapi.map.MapView, marker: com.baidu.mapapi.map.Marker) {
        // markerRect is private and is called by reflection with the view's size, to get the
        // rectangle where the marker is drawn on screen.
        val markerRect = com.baidu.mapapi.map.MapView::class.java.getDeclaredMethod("markerRect",
            com.baidu.mapapi.map.Marker::class.java, Int::class.java, Int::class.java).apply { isAccessible = true }
        val rect = markerRect.invoke(map, marker, map.width, map.height) as android.graphics.Rect
        tap(map, rect.exactCenterX(), rect.exactCenterY())
    }

    /** The text of the info window the map shows (a view turned into its image). */
    private fun infoWindowText(map: com.baidu.mapapi.map.MapView): String? {
        // null means no info window is currently shown.
        val window = field(map.map, "infoWindow") ?: return null
        // The view is read either from the window itself or from its bitmap descriptor. The
        // fallback happens only when "view" exists and is null; a missing field throws instead.
        val view = (field(window, "view") ?: field(field(window, "bitmapDescriptor")!!, "view")) as View
        val texts = ArrayList<String>()
        fun walk(v: View) {
            // Unlike rowTexts, blank texts are kept too. A single TextView can hold a newline, as
            // in "Harbor Logistics\n5 Bund Quay".
            if (v is android.widget.TextView) texts.add(v.text.toString())
            if (v is android.view.ViewGroup) for (c in 0 until v.childCount) walk(v.getChildAt(c))
        }
        walk(view)
        return texts.joinToString("|")
    }

    // ------------------------------------------------------------------ 34 show a place

    @Test
    fun aFieldVisitsPlaceOpensTheMapWithItsMarker() {
        AppRun.startServer()
        setLocation(31.2330, 121.4760)
        val visit = openFieldVisit()
        visit.findViewById<View>(R.id.location_text_view).performClick()
        val place = AppRun.follow(visit, BaiduMapActivity::class.java)
        val map = place.findViewById<com.baidu.mapapi.map.MapView>(R.id.bmk_map_view)
        AppRun.settle { markers(map).isNotEmpty() }
        // Exactly one marker is expected, at the latitude of the fix set above.
        assertEquals(listOf(31.2330), markers(map).map { it.position.latitude })
    }

    @Test
    fun aRecordsPlaceHandsNavigationToAnInstalledMapAppElseSaysNoneIs() {
        AppRun.startServer()
        val follows = openPlannedVisits()
        val rows = follows.findViewById<ListView>(R.id.list_view)
        AppRun.settle { (rows.adapter?.count ?: 0) > 0 }
        AppRun.tapRow(rows, 0)
        val record = AppRun.follow(follows, ShowRecordActivity::class.java)
        // The wait ends when the record shows its 导航 button.
        AppRun.settle { AppRun.withText(record.window.decorView, "导航") != null }
        AppRun.withText(record.window.decorView, "导航")!!.performClick()
        // With no map app installed, tapping it only toasts and starts nothing.
        assertEquals("您未安装任何地图", ShadowToast.getTextOfLatestToast())
        // The package is installed through the shadow package manager, and the second tap then
        // starts an intent aimed at it.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.baidu.BaiduMap" })
        AppRun.withText(record.window.decorView, "导航")!!.performClick()
        val navigation = shadowOf(record).nextStartedActivity
        assertEquals("com.baidu.BaiduMap", navigation.`package`)
        // The destination query parameter is cut after "latlng:" and before "|", then split on the
        // comma. For example, "latlng:31.233,121.476|…" becomes ["31.233", "121.476"].
        val place = navigation.data!!.getQueryParameter("destination")!!.substringAfter("latlng:").substringBefore("|").split(",")
        // The latitude is compared within 0.01 and the longitude below within 0.02, so small
        // shifts in the coordinates pass.
        assertEquals(31.233, place[0].toDouble(), 0.01)
        assertEquals(121.476, place[1].toDouble(), 0.02)
    }

    // ------------------------------------------------------------------ 33 route plan

    private fun openRoutePlan(day: Int): Pair<ScheduleActivity, android.app.Activity?> {
        AppRun.startServer()
        // The device fix is 31.2300, 121.4740. The driving route below is checked to start at that
        // latitude.
        setLocation(31.2300, 121.4740)
        val schedule = openSchedule()
        pickDay(scheduleMonth(schedule), 2026, 11, day)
        toolbarItem(schedule, 0)
        // Popup position 1 is the route plan entry, while position 0 is the add form.
        latestPopup().contentView.findViewById<ListView>(R.id.list).performItemClick(null, 1, 1)
        // The second value is null when nothing was started. Otherwise it is the followed
        // route-plan activity.
        return schedule to (shadowOf(schedule).peekNextStartedActivity()?.let { AppRun.follow(schedule, BaiduRoutePlanActivity::class.java) })
    }

    @Test
    fun theRoutePlanJoinsTheDaysMappedVisitsInOrderAndEachMarkerShowsItsOwnCustomer() {
        // Day 10 has the mapped visits, so the cast to BaiduRoutePlanActivity holds.
        val plan = openRoutePlan(10).second as BaiduRoutePlanActivity
        val map = plan.findViewById<com.baidu.mapapi.map.MapView>(R.id.map)
        AppRun.settle { markers(map).size == 2 }
        // Before any route is chosen, exactly one line of three points is drawn.
        assertEquals(listOf(3), polylinePoints(map))
        // Tapping the second marker must bring up that marker's own customer, Harbor Logistics.
        tapMarker(map, markers(map)[1])
        assertTrue(infoWindowText(map), infoWindowText(map)!!.contains("Harbor Logistics"))
        // Drive adds a second line. The last PolylineOptions in overlay order is taken as that
        // route.
        plan.findViewById<View>(R.id.drive).performClick()
        AppRun.settle { polylinePoints(map).size == 2 }
        val route = overlays(map).map { field(it!!, "options") }.filterIsInstance<com.baidu.mapapi.map.PolylineOptions>().last()
        val points = field(route, "points") as List<*>
        // The driving route ends at latitude 31.2450 and starts at 31.2300, the device fix from
        // openRoutePlan.
        assertEquals(31.2450, (points.last() as com.baidu.mapapi.model.LatLng).latitude, 1e-6)
        assertEquals(31.2300, (points.first() as com.baidu.mapapi.model.LatLng).latitude, 1e-6)
        // walking goes from the device straight to the last visit
        plan.findViewById<View>(R.id.walk).performClick()
        // The walk line replaces the drive line, leaving point counts [3, 2].
        AppRun.settle { polylinePoints(map) == listOf(3, 2) }
        assertEquals(listOf(3, 2), polylinePoints(map))
    }

    @Test
    fun afterBrowsingTheDrivingRouteToItsEndTheWalkingRouteIsBrowsedFromItsOwnStart() {
        val plan = openRoutePlan(10).second as BaiduRoutePlanActivity
        val map = plan.findViewById<com.baidu.mapapi.map.MapView>(R.id.map)
        AppRun.settle { markers(map).size == 2 }
        plan.findViewById<View>(R.id.drive).performClick()
        AppRun.settle { polylinePoints(map).size == 2 }
        // Four steps forward through the driving route reach its end, whose info window reads
        // "arrive".
        repeat(4) { AppRun.tap(plan.findViewById(R.id.next)) }
        assertEquals("arrive", infoWindowText(map))
        plan.findViewById<View>(R.id.walk).performClick()
        AppRun.settle { polylinePoints(map) == listOf(3, 2) }
        // Next, next, then previous land on step 1 of the walk, so stepping restarts from the
        // walk's own start rather than from the drive's last step.
        AppRun.tap(plan.findViewById(R.id.next))
        AppRun.tap(plan.findViewById(R.id.next))
        AppRun.tap(plan.findViewById(R.id.pre))
        assertEquals("walk to point 1", infoWindowText(map))
    }

    @Test
    fun aDayWithoutVisitsHasNoRouteToPlan() {
        // The route plan still starts on a day without visits. It then toasts and finishes itself,
        // and !! asserts that it started.
        val plan = openRoutePlan(11).second!!
        assertEquals("没有路线可规划", ShadowToast.getTextOfLatestToast())
        assertTrue(plan.isFinishing)
    }

    // ------------------------------------------------------------------ 36 nearby customers

    @Test
    fun nearbyCustomersAreMarkedAroundTheDeviceAndAMarkerShowsItsOwnNameAndAddress() {
        AppRun.startServer()
        setLocation(31.2300, 121.4740)
        val main = LoginScreen.openMain()
        tapMenu(main, "Nearby customers")
        val nearby = AppRun.follow(main, GGShowPowerViewController::class.java)
        val map = nearby.findViewById<com.baidu.mapapi.map.MapView>(R.id.bmk_map_power_view)
        AppRun.settle { markers(map).isNotEmpty() }
        // Marker titles are "name:address" and follow the order of the seeded customers.
        assertEquals(listOf("Northwind Foods:88 Nanjing Road", "Harbor Logistics:5 Bund Quay"), markers(map).map { it.title })
        tapMarker(map, markers(map)[1])
        // The info window shows the name and address of the marker that was tapped, separated by a
        // newline.
        assertEquals("Harbor Logistics\n5 Bund Quay", infoWindowText(map))
    }

    @Test
    fun noCustomerWithinTheRadiusIsToldAndAFixFarAwayFindsNone() {
        AppRun.startServer()
        // The fix is 39.9000, 116.4000, far from the seeded customers near 31.23, 121.47.
        setLocation(39.9000, 116.4000)
        val main = LoginScreen.openMain()
        tapMenu(main, "Nearby customers")
        val nearby = AppRun.follow(main, GGShowPowerViewController::class.java)
        // The wait ends when that toast is shown. No marker must be drawn either.
        AppRun.settle { ShadowToast.getTextOfLatestToast() == "您的附近没有客户" }
        assertEquals("您的附近没有客户", ShadowToast.getTextOfLatestToast())
        assertTrue(markers(nearby.findViewById(R.id.bmk_map_power_view)).isEmpty())
        // the radius is the caller's when given
        val wide = AppRun.call(UrlHelper.getFujinCustomer(), mapOf("latitude" to 31.23, "longitude" to 121.474, "radius" to 20000))
        // A direct call with radius 20000 around 31.23, 121.474 returns 3 customers. The test
        // above, with its own default radius at nearly the same fix, gets two markers.
        assertEquals(3, wide.getJSONArray("data").length())
    }

    // ------------------------------------------------------------------ 35 tracks

    private fun openTracks(): EmpLocusActivity {
        // No server is started here, so callers must start one first.
        val main = LoginScreen.openMain()
        tapMenu(main, "Tracks")
        return AppRun.follow(main, EmpLocusActivity::class.java).also { AppRun.settle(500) }
    }

    private fun pickTrackDay(tracks: EmpLocusActivity, year: Int, month: Int, day: Int) {
        // The date text opens the picker. updateDate takes a 0-based month, hence month − 1, and
        // confirm applies the date.
        tracks.findViewById<View>(R.id.date_text_view).performClick()
        tracks.findViewById<android.widget.DatePicker>(R.id.date_picker).updateDate(year, month - 1, day)
        tracks.findViewById<View>(R.id.confirm_text_view).performClick()
    }

    @Test
    fun theTrackOfAPickedDayIsDrawnAsALineThroughItsStaysAndItsPointsArePaged() {
        AppRun.startServer()
        val tracks = openTracks()
        val map = tracks.findViewById<com.baidu.mapapi.map.MapView>(R.id.bmk_map_view)
        pickTrackDay(tracks, 2026, 11, 10)
        // A picked day with two stays shows two markers and one line through three points.
        AppRun.settle { markers(map).size == 2 }
        assertEquals(listOf(3), polylinePoints(map))
        tracks.findViewById<View>(R.id.details_text_view).performClick()
        val details = AppRun.follow(tracks, EmpLocusDetailsActivity::class.java)
        // The details screen's title-bar right action is clicked, and the wait ends when "5 Bund
        // Quay" is visible.
        details.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.settle { AppRun.visibleTexts(details).contains("5 Bund Quay") }
        val texts = AppRun.visibleTexts(details)
        // "Acme head office" must appear exactly twice among the visible texts.
        assertEquals(texts.toString(), 2, texts.count { it == "Acme head office" })
        assertTrue(texts.toString(), texts.containsAll(listOf("88 Nanjing Road", "5 Bund Quay")))
    }

    @Test
    fun reportLocationStoresTheDevicesPlaceAndWithoutAFixNothingIsSent() {
        AppRun.startServer()
        val tracks = openTracks()
        // The first report is made with no fix set.
        tracks.findViewById<View>(R.id.report_text_view).performClick()
        AppRun.settle(1000)
        val today = java.util.Date()
        // stored() asks the server how many of employee 1's detail records fall between 00:00:00
        // and 23:59:59 today, and returns its "total". It is polled inside settle below.
        fun stored() = AppRun.call(UrlHelper.getLocusEmpLocusDetailInfoUrl(), mapOf("employee" to 1,
            "startDate" to android.text.format.DateFormat.format("yyyy-MM-dd 00:00:00", today).toString(),
            "endDate" to android.text.format.DateFormat.format("yyyy-MM-dd 23:59:59", today).toString())).getInt("total")
        // With no fix, nothing may have been stored.
        assertEquals(0, stored())
        setLocation(31.2330, 121.4760)
        tracks.findViewById<View>(R.id.report_text_view).performClick()
        // After setting a fix and reporting again, exactly one record must appear.
        AppRun.settle { stored() == 1 }
        assertEquals(1, stored())
    }

    @Test
    fun theLocusServiceStartedAtLoginReportsAtItsIntervalAndTellsAPlaceOutsideTheSites() {
        AppRun.startServer()
        setLocation(31.2301, 121.4741)
        // Logging in as erin is what starts the locus service, whose intent is popped below.
        val main = LoginScreen.openMain(account = "erin", password = "erin1234")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        AppRun.settle { app.peekNextStartedService() != null }
        val intent = app.nextStartedService
        // The service intent must carry site data that names "Acme head office".
        assertTrue(intent.getStringExtra("ATD_SITE_DATA")!!.contains("Acme head office"))
        // Robolectric only records started-service intents, so the service is built with that
        // intent, created and given onStartCommand with flags 0 and start id 1.
        val service = org.robolectric.Robolectric.buildService(com.talvidor.crmv.service.EmpLocusService::class.java, intent).create().startCommand(0, 1).get()
        AppRun.settle(1000)
        // The fix moves to 31.3500, 121.6000.
        setLocation(31.3500, 121.6000)
        // Advancing the main looper's clock by five minutes runs any tasks the service scheduled
        // within that time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5))
        AppRun.settle(1000)
        val today = java.util.Date()
        // The stays are read back for employee 11, over the whole of today.
        val stays = AppRun.call(UrlHelper.getLocusEmpLocusInfoUrl(), mapOf("employee" to 11,
            "startDate" to android.text.format.DateFormat.format("yyyy-MM-dd 00:00:00", today).toString(),
            "endDate" to android.text.format.DateFormat.format("yyyy-MM-dd 23:59:59", today).toString())).getJSONArray("data")
        // Two stays are expected: the first inside the work sites and the second outside them.
        assertEquals(2, stays.length())
        assertEquals(false, stays.getJSONObject(0).getBoolean("outOfWorkSpace"))
        assertEquals(true, stays.getJSONObject(1).getBoolean("outOfWorkSpace"))
        // The service and main activity created by this test are torn down at its end.
        service.onDestroy()
        main.finish()
    }

    // ------------------------------------------------------------------ 37 field visits

    private fun openFieldVisit(main: MainActivity = LoginScreen.openMain()): OutsideRecordActivity {
        tapMenu(main, "Field visits")
        // The wait after following is longer here (1500) than on the other screens.
        return AppRun.follow(main, OutsideRecordActivity::class.java).also { AppRun.settle(1500) }
    }

    /** Picks the [row]-th customer through the customer field's record list. */
    private fun pickCustomer(visit: OutsideRecordActivity, row: Int) {
        // Starts at the text "客户名称" and climbs parents until a view with a click listener is
        // found, then clicks it. If the climb passes the root, the cast to View throws.
        AppRun.withText(visit.findViewById(R.id.fields_view), "客户名称")!!.let { var v = it; while (!v.hasOnClickListeners()) v = v.parent as View; v.performClick() }
        val list = AppRun.follow(visit, ListActivity2::class.java)
        val rows = list.findViewById<ListView>(R.id.list_view)
        AppRun.settle { (rows.adapter?.count ?: 0) > 0 }
        // The row-th laid-out customer is tapped, and that list's result is then handed back to
        // the visit screen.
        AppRun.tapRow(rows, row)
        AppRun.settle(300)
        AppRun.returnResult(visit, list)
        AppRun.settle(300)
    }

    /** Takes a photo: the camera writes a PNG where the app asked and reports success. */
    private fun takePhoto(visit: OutsideRecordActivity) {
        val photo = visit.findViewById<android.view.ViewGroup>(R.id.photo_layout)
        (0 until photo.childCount).map { photo.getChildAt(it) }.last { it.hasOnClickListeners() }.performClick()
        // This pops the camera intent, which is later answered with receiveResult.
        val camera = shadowOf(visit).nextStartedActivity
        // The file path the app asked the camera to write to is read from its private
        // photographFilePath field.
        val file = field(visit, "photographFilePath") as java.io.File
        file.parentFile?.mkdirs()
        // A 4×4 ARGB image is written there as PNG, after creating its parent directories.
        java.io.FileOutputStream(file).use { android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        // RESULT_OK with null data. The app finds the photo at the file written above.
        shadowOf(visit).receiveResult(camera, android.app.Activity.RESULT_OK, null)
        AppRun.settle(300)
    }

    private fun sign(visit: OutsideRecordActivity, action: String) {
        // The toast count is taken before acting. The wait then lasts up to 5000 or until any new
        // toast appears.
        val toasts = ShadowToast.shownToastCount()
        visit.findViewById<View>(R.id.submit_text_view).performClick()
        // The latest dialog is the sheet of sign actions. The action is chosen by its text.
        val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        AppRun.withText(sheet.window!!.decorView, action)!!.performClick()
        AppRun.settle(5000) { ShadowToast.shownToastCount() > toasts }
    }

    @Test
    fun aFieldVisitSignsOnWithItsPlaceAndPhotoAndThenSignsOff() {
        AppRun.startServer()
        setLocation(31.2330, 121.4760)
        val main = LoginScreen.openMain()
        val visit = openFieldVisit(main)
        pickCustomer(visit, 0)
        takePhoto(visit)
        visit.findViewById<android.widget.EditText>(R.id.remark_edit_text).setText("Met the buyer")
        sign(visit, "签到")
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast())
        assertTrue(visit.isFinishing)
        // The first record of action kind 1 is fetched back from the server for the checks below.
        val stored = AppRun.call(UrlHelper.getRecordUrl("outsite_record"), mapOf("actionKind" to 1)).getJSONArray("data").getJSONObject(0)
        assertEquals("Met the buyer", stored.getString("remark"))
        // The latitude comes back as the string "31.233", from the fix 31.2330.
        assertEquals("31.233", stored.getString("latitude"))
        assertEquals("88 Nanjing Road, Huangpu", stored.getString("location"))
        // extendDocFile1 must mention "orgName". The message prints the whole record on failure.
        assertTrue(stored.toString(), stored.getString("extendDocFile1").contains("orgName"))
        assertTrue(stored.getJSONObject("customer").getString("name").isNotEmpty())

        // A second field visit is opened from the same main screen, and it must sign off.
        val off = openFieldVisit(main)
        pickCustomer(off, 0)
        sign(off, "签退")
        assertTrue(off.isFinishing)
        // Exactly one record of action kind 2 must exist after the sign-off.
        assertEquals(1, AppRun.call(UrlHelper.getRecordUrl("outsite_record"), mapOf("actionKind" to 2)).getInt("total"))
    }

    @Test
    fun aFieldVisitNeedsAPlaceACustomerAndASignOnBeforeTheSignOff() {
        AppRun.startServer()
        val visit = openFieldVisit()
        sign(visit, "签到")
        // Signing on before any fix is set is refused with a toast.
        assertEquals("未获取到位置", ShadowToast.getTextOfLatestToast())
        setLocation(31.2330, 121.4760)
        // Refresh makes the screen take up the fix that has just been set.
        visit.findViewById<View>(R.id.refresh_text_view).performClick()
        AppRun.settle(1000)
        sign(visit, "签到")
        // With a place but no customer, signing on is refused, naming the customer field.
        assertEquals("客户名称是必填项", ShadowToast.getTextOfLatestToast())
        pickCustomer(visit, 0)
        sign(visit, "签退")
        // With a customer but no earlier sign-on, signing off is refused and the screen stays
        // open.
        assertEquals("请先签到", ShadowToast.getTextOfLatestToast())
        assertTrue(!visit.isFinishing)
    }

    @Test
    fun aRecordsPhotoRecordsAreListedAndANewOneIsAdded() {
        AppRun.startServer()
        LoginScreen.openMain()
        // The photo list is opened directly with host module "customer" and object "101", not
        // through a menu.
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), OutsideRecordPhotoListActivity::class.java)
            .putExtra("HOST_MODULE_ID", "customer").putExtra("HOST_OBJECT_ID", "101")
        // setup() creates, starts and resumes the activity, so it is showing before the title
        // action is clicked.
        val photos = org.robolectric.Robolectric.buildActivity(OutsideRecordPhotoListActivity::class.java, intent).setup().get()
        AppRun.settle(500)
        photos.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        val form = followStarted(photos, FormActivity::class.java)
        AppRun.settle { form.findViewById<ListView>(R.id.list_view).adapter != null }
        AppRun.tapRow(form.findViewById(R.id.list_view), 0)
        val edit = AppRun.follow(form, FieldEditActivity::class.java)
        edit.findViewById<android.widget.EditText>(R.id.content_edit_text).setText("Shelf photo")
        edit.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.returnResult(form, edit)
        submit(form)
        // After the form submits and finishes, its result is handed back to the photo list, which
        // must then show the new entry.
        AppRun.returnResult(photos, form)
        AppRun.settle { AppRun.visibleTexts(photos).contains("Shelf photo") }
        assertTrue(AppRun.visibleTexts(photos).toString(), AppRun.visibleTexts(photos).contains("Shelf photo"))
    }

    // ------------------------------------------------------------------ 34 pick a place

    /** The soft keyboard opens over [activity] and closes again: the window's visible frame (here the display's) shrinks by a third, then grows back. */
    private fun keyboardUpAndDown(activity: android.app.Activity) {
        val display = shadowOf(org.robolectric.shadows.ShadowDisplay.getDefaultDisplay())
        val height = org.robolectric.shadows.ShadowDisplay.getDefaultDisplay().height
        // Integer arithmetic: a 1200px display goes to 800 and back to 1200.
        for (visible in listOf(height * 2 / 3, height)) {
            display.setHeight(visible)
            // A global layout pass is dispatched after each height change, so listeners see the
            // keyboard open and then close.
            activity.window.decorView.viewTreeObserver.dispatchOnGlobalLayout()
        }
        AppRun.settle(300)
    }

    @Test
    fun aPlaceSearchOnTheFormsMapListsTheCitysMatchesAndATappedOneFillsThePlaceRow() {
        val form = openAddForm(openSchedule())
        setLocation(31.2330, 121.4760)
        // Row 4 of the add form is its place field. The next test finds the same field by its
        // "Place" text.
        AppRun.tapRow(form.findViewById(R.id.list_view), 4)
        val edit = AppRun.follow(form, FieldEditActivity::class.java)
        val map = edit.findViewById<com.baidu.mapapi.map.MapView>(R.id.map_view_gg)
        val places = edit.findViewById<android.support.v7.widget.RecyclerView>(R.id.map_view_pio_gg)
        // The wait ends when the list of nearby places has rows.
        AppRun.settle { places.childCount > 0 }
        fun search(key: String) {
            edit.findViewById<android.widget.EditText>(R.id.search_view_gg).setText(key)
            keyboardUpAndDown(edit)
        }
        // Harbour is only in Ningbo: no search marker, and the list keeps the places near the fix.
        search("Harbour")
        assertEquals(listOf("Nanjing Road Department Store", "88 Nanjing Road, Huangpu"), rowTexts(places))
        assertTrue(markers(map).isEmpty())
        search("nanjing road")
        // Two rows, each giving a name and an address, make the four texts. The search also draws
        // two markers.
        AppRun.settle { markers(map).size == 2 && rowTexts(places).size == 4 }
        assertEquals(listOf("Nanjing Road Department Store", "88 Nanjing Road, Huangpu", "Nanjing Road Metro Station", "300 Nanjing Road, Huangpu"), rowTexts(places))
        // Child 1 is the Metro Station row. Its address is what the form must show afterwards.
        val row = places.getChildAt(1)
        // The row must be shown with a non-zero size, so the click lands on a real laid-out row.
        assertTrue(row.isShown && row.width > 0 && row.height > 0)
        row.performClick()
        edit.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.returnResult(form, edit)
        AppRun.settle(300)
        assertTrue(AppRun.visibleTexts(form).toString(), AppRun.visibleTexts(form).contains("300 Nanjing Road, Huangpu"))
    }

    @Test
    fun aPlaceSearchAKilometreFromEveryListedPlaceFindsTheCitysMatches() {
        val form = openAddForm(openSchedule())
        // The fix is 31.2200, 121.4600.
        setLocation(31.2200, 121.4600)
        AppRun.tapRowWithText(form.findViewById(R.id.list_view), "Place")
        val edit = AppRun.follow(form, FieldEditActivity::class.java)
        val map = edit.findViewById<com.baidu.mapapi.map.MapView>(R.id.map_view_gg)
        // The search is typed only after the map's camera target, read by reflection, has moved to
        // the fix.
        AppRun.settle { (field(field(map.map, "status")!!, "target") as com.baidu.mapapi.model.LatLng?)?.latitude == 31.2200 }
        edit.findViewById<android.widget.EditText>(R.id.search_view_gg).setText("nanjing road")
        keyboardUpAndDown(edit)
        AppRun.settle { markers(map).size == 2 }
        assertEquals(listOf("Nanjing Road Department Store", "88 Nanjing Road, Huangpu", "Nanjing Road Metro Station", "300 Nanjing Road, Huangpu"),
            rowTexts(edit.findViewById<android.support.v7.widget.RecyclerView>(R.id.map_view_pio_gg)))
    }

    @Test
    fun aPlacePickedOnTheFormsMapIsSavedWithTheSchedule() {
        val form = openAddForm(openSchedule())
        setLocation(31.2330, 121.4760)
        val rows = form.findViewById<ListView>(R.id.list_view)
        AppRun.tapRow(rows, 0)
        var edit = AppRun.follow(form, FieldEditActivity::class.java)
        edit.findViewById<android.widget.EditText>(R.id.content_edit_text).setText("Site walk")
        edit.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.returnResult(form, edit)
        AppRun.tapRow(rows, 4)
        edit = AppRun.follow(form, FieldEditActivity::class.java)
        val map = edit.findViewById<com.baidu.mapapi.map.MapView>(R.id.map_view_gg)
        // Reads the map's current camera target from its private status.
        fun centre() = field(field(map.map, "status")!!, "target") as com.baidu.mapapi.model.LatLng?
        AppRun.settle { centre()?.latitude == 31.2330 }
        // The tap falls up and to the right of centre, at 80% of the width and 20% of the height.
        // The new centre must therefore be north-east of the fix, with greater latitude and
        // longitude.
        tap(map, map.width * 0.8f, map.height * 0.2f)
        AppRun.settle { centre()?.latitude != 31.2330 }
        val picked = centre()!!
        assertTrue(picked.latitude > 31.2330 && picked.longitude > 121.4760)
        edit.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.returnResult(form, edit)
        submit(form)
        // The date has no zero padding and uses the ROOT locale, for example 2026-11-5.
        val today = java.text.SimpleDateFormat("yyyy-M-d", java.util.Locale.ROOT).format(java.util.Date())
        val stored = AppRun.call("${UrlHelper.serviceAddress}schedule/list", mapOf("start" to today, "end" to today))
            .getJSONArray("data").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
            .single { it.optString("subject") == "Site walk" }
        // The stored coordinates must equal the picked centre exactly, read from the keys
        // "latitude" and "longtitude".
        assertEquals(listOf(picked.latitude, picked.longitude), listOf(stored.getDouble("latitude"), stored.getDouble("longtitude")))
    }
}
