/*
 * Exercises the record list and its detail screens for the signed-in user on a 3000dp-high screen,
 * so long lists lay out more rows. `openList` starts the server, logs in, taps a Work menu entry
 * and waits for the first page. The other helpers drive the list as a user would: `search`,
 * `pullDown`, `operation` from the title menu, `confirmBatch`, taps on dialog and panel texts, and
 * `filterPanel`. Results are checked both on screen, through `names`/`rows`, and on the server,
 * through `total` and `AppRun.call`. One helper posts as a second seeded account so that server
 * state changes under another login.
 */
package com.talvidor.crmv.activity

import android.app.Dialog
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.view.inputmethod.EditorInfo
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.AppRun
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.views.OperationView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Record lists (search, quick switch, refresh, pick), batch and left-swipe operations, record detail. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class RecordListJobsTest {
    /**
     * JUnit runs this after every test in the class, including failed ones.
     */
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    /** Logs in as alice of acme and opens the Work tab's menu [title]; waits for the list's first page. */
    private fun openList(title: String): ListActivity2 {
        AppRun.startServer()
        // Sets the open-work-menu preference before the main screen is built.
        SharedPreferencesHelper.putOpenWorkMenu(RuntimeEnvironment.getApplication(), true)
        val main = LoginScreen.openMain()
        LoginScreen.tapWorkMenu(main, title)
        val list = AppRun.follow(main, ListActivity2::class.java)
        // Elvis binds tighter than `>`: an adapter not yet set counts as zero rows.
        AppRun.settle { listView(list).adapter?.count ?: 0 > 0 }
        return list
    }

    private fun listView(list: ListActivity2) = list.findViewById<ListView>(R.id.list_view)

    private fun rows(list: ListActivity2): List<String> = AppRun.visibleTexts(list)

    /** The record names the list shows, in order. */
    private fun names(list: ListActivity2): List<String> = rows(list).filter { it.matches(Regex("^(Boiler|Chiller|Pump|Orchid|Pine|Quarry|Install|Fix|Kettle).*")) }

    private fun tapText(root: View, text: String) {
        // The view holding the text is often not clickable itself, so the loop climbs to the
        // nearest ancestor with a click listener.
        var view = AppRun.withText(root, text) ?: throw AssertionError("no $text")
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        AppRun.settle(100)
    }

    /**
     * Searches the most recent dialog's decor view, so this only works after the step that opened
     * that dialog.
     */
    private fun tapInLatestDialog(text: String) = tapText((ShadowDialog.getLatestDialog() as Dialog).window!!.decorView, text)

    /** Taps the list operation [title] in the title bar's operation menu. */
    private fun operation(list: ListActivity2, title: String) {
        list.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        val operations = list.findViewById<ListView>(R.id.operation_list_view)
        AppRun.settle(100)
        // The menu entry is found by its model's title; `first` throws if the list offers no such
        // operation.
        val index = (0 until operations.adapter.count).first { (operations.adapter.getItem(it) as OperationView.OperationViewModel).title == title }
        operations.performItemClick(null, index, 0)
        AppRun.settle(100)
    }

    private fun confirmBatch(list: ListActivity2) {
        // The batch bar's confirm ends row picking and starts the chosen operation, usually
        // through a confirmation dialog.
        list.findViewById<View>(R.id.batch_operation_view).findViewById<View>(R.id.confirm_text_view).performClick()
        AppRun.settle(100)
    }

    /** Opens the search from the list's search bar and searches [text]. */
    private fun search(list: ListActivity2, text: String) {
        // Clicking the search layout reveals the search view whose edit text is typed into.
        list.findViewById<View>(R.id.search_operation_bar).findViewById<View>(R.id.search_layout).performClick()
        val edit = list.findViewById<View>(R.id.search_view).findViewById<EditText>(R.id.search_edit_text)
        edit.setText(text)
        // The IME search action is what submits the query; typing alone does not.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AppRun.settle(300)
    }

    /** Pulls the list down from its top, as a user asks for a fresh first page. */
    private fun pullDown(list: ListActivity2) {
        val layout = list.findViewById<SmartRefreshLayout>(R.id.list_refresh_layout)
        // All four events share one down time and event time, `t`.
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = MotionEvent.obtain(t, t, action, 100f, y, 0).also { layout.dispatchTouchEvent(it) }
        touch(MotionEvent.ACTION_DOWN, 10f)
        // The drag goes from y 10 to 40 and then to 400: the short move starts the drag, and the
        // long one pulls far enough to trigger a refresh.
        touch(MotionEvent.ACTION_MOVE, 40f)
        touch(MotionEvent.ACTION_MOVE, 400f)
        touch(MotionEvent.ACTION_UP, 400f)
    }

    /**
     * Reads the `total` field of the server's list response, for the given filter parameters,
     * without going through the UI.
     */
    private fun total(module: String, parameters: Map<String, Any> = mapOf()) =
        AppRun.call(UrlHelper.getRecordUrl(module), parameters).getInt("total")

    // ---------------------------------------------------------------- the record list

    @Test
    fun aSearchNarrowsTheListByTheSearchFieldAndAnEmptySearchShowsAllAgain() {
        val list = openList("Devices")
        // Two devices show for this user even though the server holds four (see the `total` checks
        // below).
        assertEquals(listOf("Boiler B1", "Chiller C2"), names(list))
        // A partial name is enough: `"Chill"` leaves only `"Chiller C2"`.
        search(list, "Chill")
        AppRun.settle { names(list) == listOf("Chiller C2") }
        assertEquals(listOf("Chiller C2"), names(list))
        // A refresh keeps the active search, so the list still shows only the match.
        pullDown(list)
        AppRun.settle(500)
        assertEquals(listOf("Chiller C2"), names(list))
        // An empty search clears the filter and brings back both devices.
        search(list, "")
        AppRun.settle { names(list).size == 2 }
        assertEquals(listOf("Boiler B1", "Chiller C2"), names(list))
    }

    @Test
    fun theQuickSwitchChangesWhatTheListHolds() {
        val list = openList("Devices")
        // Clicking the title opens the quick-switch list; each switch changes which records the
        // list requests.
        list.findViewById<View>(R.id.title_view).findViewById<View>(R.id.title_layout).performClick()
        val switches = list.findViewById<ListView>(R.id.quick_switch_list_view)
        AppRun.tapRow(switches, 2)
        AppRun.settle { names(list).contains("Boiler B3") }
        // The switch at position 2 lists `"Boiler B1"` and `"Boiler B3"` and marks a row with the
        // expired label.
        assertEquals(listOf("Boiler B1", "Boiler B3"), names(list))
        assertTrue(rows(list).contains(LanguagesHelper.uiListExpired))
        list.findViewById<View>(R.id.title_view).findViewById<View>(R.id.title_layout).performClick()
        // The switch at position 1 lists `"Boiler B1"` and `"Pump P4"`.
        AppRun.tapRow(switches, 1)
        AppRun.settle { names(list).contains("Pump P4") }
        assertEquals(listOf("Boiler B1", "Pump P4"), names(list))
    }

    @Test
    fun theMySwitchListsADeviceAddedWithOneselfAsOwner() {
        val list = openList("Devices")
        operation(list, "Add")
        val form = FormScreen.shown(AppRun.follow(list, FormActivity::class.java))
        FormScreen.type(form, "Device name", "Kettle K7")
        // The Owner field opens a `ListActivity2` in pick mode; its first row is the signed-in
        // user.
        FormScreen.tapField(form, "Owner")
        val pick = AppRun.follow(form, ListActivity2::class.java)
        AppRun.settle { rows(pick).contains("Alice Wang") }
        AppRun.tapRow(listView(pick), 0)
        AppRun.returnResult(form, pick)
        FormScreen.tapRight(form)
        AppRun.settle { form.isFinishing }
        AppRun.returnResult(list, form)
        // After the form's result reaches the list, the new device is listed third, because its
        // owner is the signed-in user.
        AppRun.settle { names(list).contains("Kettle K7") }
        assertEquals(listOf("Boiler B1", "Chiller C2", "Kettle K7"), names(list))
    }

    @Test
    fun aCustomerIsFoundByPartOfItsNameInEitherCase() {
        val list = openList("Customers")
        // The record is inserted after the list has loaded, so only the search's own request can
        // find it.
        AppRun.call(UrlHelper.insertRecordUrl("customer"), mapOf("name" to "Quayside Deli"))
        // Mixed case and a partial name, `"qUAYSIDE d"`, still match `"Quayside Deli"`, and the
        // search drops the other customers.
        search(list, "qUAYSIDE d")
        AppRun.settle { !rows(list).contains("Northwind Foods") }
        assertTrue(rows(list).toString(), rows(list).contains("Quayside Deli") && !rows(list).contains("Northwind Foods"))
    }

    /** Opens the filter panel from the list's search bar; its view. */
    private fun filterPanel(list: ListActivity2): View {
        // The filter layout in the search bar opens the filter panel.
        list.findViewById<View>(R.id.search_operation_bar).findViewById<View>(R.id.filter_layout).performClick()
        AppRun.settle(100)
        return list.findViewById(R.id.filter_view)
    }

    @Test
    fun theFilterPanelNarrowsTheListByAFieldsOptionAndItsResetShowsAllAgain() {
        val list = openList("Devices")
        // Device `5001` is set to retired on the server first, so the Retired option has a match.
        AppRun.call(UrlHelper.updateRecordUrl("device_archive"), mapOf("id" to "5001", "status" to "retired"))
        val panel = filterPanel(list)
        tapText(panel, "Retired")
        tapText(panel, LanguagesHelper.uiCustomFilterViewConfirm)
        AppRun.settle { names(list) == listOf("Boiler B1") }
        assertEquals(listOf("Boiler B1"), names(list))
        // Confirming the filter also hides the panel.
        assertEquals(View.GONE, panel.visibility)
        // Reset, on a reopened panel, clears the filter and shows both devices again.
        tapText(filterPanel(list), LanguagesHelper.uiCustomFilterViewReset)
        AppRun.settle { names(list).size == 2 }
        assertEquals(listOf("Boiler B1", "Chiller C2"), names(list))
    }

    @Test
    fun anOptionPickedButNotConfirmedIsDroppedWhenThePanelIsDismissed() {
        val list = openList("Devices")
        AppRun.call(UrlHelper.updateRecordUrl("device_archive"), mapOf("id" to "5001", "status" to "retired"))
        val panel = filterPanel(list)
        tapText(panel, "Retired")
        // Clicking the panel's bottom area dismisses it without confirming.
        panel.findViewById<View>(R.id.bottom_view).performClick()
        // Confirming on the reopened panel must not apply the dropped option, so both devices
        // remain.
        tapText(filterPanel(list), LanguagesHelper.uiCustomFilterViewConfirm)
        AppRun.settle(500)
        assertEquals(listOf("Boiler B1", "Chiller C2"), names(list))
    }

    @Test
    fun aPullDownReloadsTheListWithWhatTheServerNowHolds() {
        val list = openList("Devices")
        // The inserted device has `ownerId` 1, so it belongs in this user's list, but only a
        // reload can show it.
        AppRun.call(UrlHelper.insertRecordUrl("device_archive"), mapOf("name" to "Kettle K9", "ownerId" to "1"))
        pullDown(list)
        AppRun.settle { names(list).contains("Kettle K9") }
        assertEquals(listOf("Boiler B1", "Chiller C2", "Kettle K9"), names(list))
    }

    @Test
    fun theFormsRecordFieldPicksAnEmployeeFromTheListInSelectMode() {
        val list = openList("Devices")
        operation(list, "Add")
        val form = AppRun.follow(list, FormActivity::class.java)
        AppRun.settle { form.findViewById<ListView>(R.id.list_view).adapter != null }
        // The form field at position 2 is a record field that opens the employee list in select
        // mode.
        AppRun.tapRow(form.findViewById(R.id.list_view), 2)
        val pick = AppRun.follow(form, ListActivity2::class.java)
        AppRun.settle { listView(pick).adapter?.count ?: 0 > 0 }
        assertTrue(rows(pick).contains("Alice Wang"))
        AppRun.tapRow(listView(pick), 0)
        // Returning the picker's result writes the picked employee's name into the form.
        AppRun.returnResult(form, pick)
        AppRun.settle(500)
        assertTrue(AppRun.visibleTexts(form).toString(), AppRun.visibleTexts(form).contains("Alice Wang"))
    }

    // ---------------------------------------------------------------- batch and left-swipe operations

    @Test
    fun aBatchDeleteRemovesThePickedRecordsAndTheListReloads() {
        val list = openList("Devices")
        operation(list, "Delete")
        // Once the Delete operation is chosen, row taps pick records instead of opening them.
        AppRun.tapRow(listView(list), 0)
        AppRun.tapRow(listView(list), 1)
        confirmBatch(list)
        // The batch asks for confirmation in a dialog before sending anything.
        tapInLatestDialog(LanguagesHelper.remindConfirm)
        AppRun.settle { ShadowToast.getTextOfLatestToast() != null && names(list).isEmpty() }
        assertEquals("已删除2条记录", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf<String>(), names(list))
        // The server's device count drops from four to two: only the two picked records were
        // deleted.
        assertEquals(2, total("device_archive"))
    }

    @Test
    fun aBatchWithNothingPickedIsRefusedBeforeAnyRequest() {
        val list = openList("Devices")
        operation(list, "Delete")
        confirmBatch(list)
        // The refusal toast appears at once, with no settle, and the server still holds all four
        // devices.
        assertEquals(LanguagesHelper.hintNoRecordOfOperatingConditions, ShadowToast.getTextOfLatestToast())
        assertEquals(4, total("device_archive"))
    }

    @Test
    fun aBatchModifySetsTheFieldOnEachPickedRecord() {
        val list = openList("Devices")
        operation(list, "Retire")
        // Row 1 is `"Chiller C2"`; the Retire operation sets that record's status to `"retired"`.
        AppRun.tapRow(listView(list), 1)
        confirmBatch(list)
        tapInLatestDialog(LanguagesHelper.remindConfirm)
        AppRun.settle { rows(list).contains("retired") }
        assertEquals(1, total("device_archive", mapOf("status" to "retired", "name" to "Chiller C2")))
    }

    @Test
    fun aLeftSwipeOperationTheServerNowForbidsStopsWithItsNotice() {
        val list = openList("Devices")
        AppRun.call(UrlHelper.updateRecordUrl("device_archive"), mapOf("id" to "5001", "status" to "retired"))
        // A long click opens the row's operation dialog for row 0. Device `5001` was just retired
        // on the server, so Delete is now refused by the server with the disabled-operation
        // notice.
        listView(list).onItemLongClickListener.onItemLongClick(listView(list), null, 0, 0)
        tapInLatestDialog("Delete")
        AppRun.settle { AppRun.withText((ShadowDialog.getLatestDialog() as Dialog).window!!.decorView, LanguagesHelper.remindOperationIsDisabledMessage) != null }
        assertTrue(AppRun.withText((ShadowDialog.getLatestDialog() as Dialog).window!!.decorView, LanguagesHelper.remindOperationIsDisabledMessage) != null)
        // The server count stays at four: the refused delete removed nothing.
        assertEquals(4, total("device_archive"))
    }

    @Test
    fun claimingPublicCustomersMakesThemTheCallersCustomers() {
        val list = openList("Public customers")
        operation(list, "Claim")
        // Rows 0 and 2 are picked; after the claim the public list keeps only the unpicked `"Pine
        // Motors"`.
        AppRun.tapRow(listView(list), 0)
        AppRun.tapRow(listView(list), 2)
        confirmBatch(list)
        tapInLatestDialog(LanguagesHelper.remindConfirm)
        AppRun.settle { names(list) == listOf("Pine Motors") }
        assertEquals(listOf("Pine Motors"), names(list))
        // The claimed customer now has `ownerId` 1 on the server.
        assertEquals(1, total("customer", mapOf("name" to "Orchid Hotels", "ownerId" to "1")))
    }

    @Test
    fun aWaitingTaskIsReceivedOrRefusedFromItsRow() {
        val list = openList("Service tasks")
        // Row 0 is received and row 1 refused. Each pass opens the row's dialog, taps the action,
        // settles for the confirmation dialog, confirms, and then settles for the row's new status
        // text.
        for ((row, action) in listOf(0 to "Receive", 1 to "Refuse")) {
            listView(list).onItemLongClickListener.onItemLongClick(listView(list), null, row, 0)
            tapInLatestDialog(action)
            AppRun.settle { AppRun.withText((ShadowDialog.getLatestDialog() as Dialog).window!!.decorView, LanguagesHelper.remindConfirm) != null }
            tapInLatestDialog(LanguagesHelper.remindConfirm)
            AppRun.settle { rows(list).contains(if (row == 0) "received" else "refused") }
        }
        assertEquals(listOf("received", "refused"), rows(list).filter { it.endsWith("ed") && it != "Install meter" })
        // The last toast is the app's operation-success hint.
        assertEquals(LanguagesHelper.hintOperationSuccess, ShadowToast.getTextOfLatestToast())
    }

    /** A server call as carol of acme, with her own login. */
    private fun asCarol(path: String, params: Map<String, String>): JSONObject {
        // Posts form-encoded values, with each value URL-encoded in UTF-8, and parses the whole
        // response body as JSON.
        fun post(to: String, form: Map<String, String>) = (URL(UrlHelper.serviceAddress + to).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            outputStream.use { out -> out.write(form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray()) }
            JSONObject(inputStream.readBytes().toString(Charsets.UTF_8))
        }
        // The second account's token comes from `data.authToken` in the login response and is
        // passed on the query string of the next call.
        val token = post("login", mapOf("userId" to "acme", "account" to "carol", "password" to "carol123")).getJSONObject("data").getString("authToken")
        return post("$path?authToken=$token", params)
    }

    @Test
    fun pickedWorkflowTasksAreClaimedAndHandedBackTogether() {
        val list = openList("My tasks")
        // carol passes her finance audit: a second "Manager audit" waits for alice or dave to claim it
        asCarol("myTaskWF/completeTask", mapOf("taskId" to "9003", "audit_result_" to "通过"))
        // The list does not see the server change until it is refreshed; afterwards two "Manager
        // audit" rows show.
        pullDown(list)
        AppRun.settle { rows(list).count { it == "Manager audit" } == 2 }
        // Counts rows showing the signed-in user's name before any change. Claiming both audits
        // must add two; handing them back must restore the count. For example, if `before` is 1,
        // the loop expects 3 and then 1.
        val before = rows(list).count { it == "Alice Wang" }
        for ((title, claimedByAlice) in listOf("Claim" to before + 2, "Hand back" to before)) {
            operation(list, title)
            val lv = listView(list)
            (0 until lv.childCount).filter { AppRun.withText(lv.getChildAt(it), "Manager audit") != null }
                .forEach { AppRun.tapRow(lv, it + lv.firstVisiblePosition) }
            confirmBatch(list)
            tapInLatestDialog(LanguagesHelper.remindConfirm)
            AppRun.settle { rows(list).count { it == "Alice Wang" } == claimedByAlice }
            assertEquals(rows(list).toString(), claimedByAlice, rows(list).count { it == "Alice Wang" })
        }
    }

    // ---------------------------------------------------------------- record detail

    /** Opens the device of [list]'s [row] (the first: Boiler B1), with [moreRepairs] repairs added to Boiler B1's two. */
    private fun openDevice(moreRepairs: Int = 0, list: ListActivity2 = openList("Devices"), row: Int = 0): ShowRecordActivity {
        // Extra repairs are inserted for device `5001` before it is opened, so the detail's first
        // request already includes them.
        for (i in 1..moreRepairs) AppRun.call(UrlHelper.insertRecordUrl("device_archive_detail"), mapOf("subject" to "Check $i", "deviceId" to "5001"))
        // The name is read before the tap, so the settle below can wait for that record's own
        // detail.
        val name = names(list)[row]
        AppRun.tapRow(listView(list), row)
        val show = AppRun.follow(list, ShowRecordActivity::class.java)
        AppRun.settle { AppRun.visibleTexts(show).contains(name) }
        return show
    }

    @Test
    fun aRecordShowsItsFieldGroupsAndARelatedListPerTab() {
        val show = openDevice(moreRepairs = 10)
        val texts = AppRun.visibleTexts(show)
        assertTrue(texts.toString(), texts.containsAll(listOf("Identity", "Boiler B1", "DV-001", "Service")))
        // This date is a field value the detail must not display.
        assertFalse(texts.contains("2020-06-30"))
        // The tab text only starts with "Repairs", because it may carry more text, so it is
        // matched by prefix.
        tapText(show.window.decorView, AppRun.visibleTexts(show).first { it.startsWith("Repairs") })
        AppRun.settle { AppRun.visibleTexts(show).contains("Valve cleaned") }
        val repairs = AppRun.visibleTexts(show)
        assertTrue(repairs.toString(), repairs.containsAll(listOf("Burner replaced", "Valve cleaned")) && !repairs.contains("Gas refilled"))
        val related = relatedList(show, "Valve cleaned")
        // Row 0 is the list's header. Ten of the 12 repairs load at first, giving `1 + 10` rows;
        // the pull-up below loads the other two for `1 + 12`.
        assertEquals(1 + 10, related.count)
        related.setSelection(related.count - 1)
        AppRun.settle(200)
        var layout = related.parent as View
        // Climbs from the related list to the refresh layout that wraps it, to pull up from its
        // bottom edge.
        while (layout !is SmartRefreshLayout) layout = layout.parent as View
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = MotionEvent.obtain(t, t, action, 100f, y, 0).also { layout.dispatchTouchEvent(it) }
        val bottom = layout.height - 10f
        // Drags from 10px above the layout's bottom upward by 200px, a pull-up that asks for the
        // next page.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to bottom, MotionEvent.ACTION_MOVE to bottom - 30, MotionEvent.ACTION_MOVE to bottom - 200, MotionEvent.ACTION_UP to bottom - 200)) touch(action, y)
        AppRun.settle { related.count > 11 }
        assertEquals(1 + 12, related.count)
        related.setSelection(0)
        AppRun.settle(100)

        // Position 2 is the second repair, since position 0 is the header; tapping it opens that
        // repair's own record.
        AppRun.tapRow(relatedList(show, "Valve cleaned"), 2)
        val repair = AppRun.follow(show, ShowRecordActivity::class.java)
        AppRun.settle { AppRun.visibleTexts(repair).contains("Valve cleaned") }
        assertTrue(AppRun.visibleTexts(repair).contains("Repair"))

        show.findViewById<View>(R.id.operation_layout).performClick()
        tapText(show.findViewById(R.id.relevant_list_operation_view), "Add")
        val add = shadowOf(show).nextStartedActivity
        assertEquals(FormActivity::class.java.name, add.component?.className)
        // The Add form opened from the related list starts with the parent device already filled
        // in as `deviceId` `5001`.
        assertTrue(add.getStringExtra("FORM_VALUES")!!, add.getStringExtra("FORM_VALUES")!!.contains("\"deviceId\":{\"id\":5001}"))
    }

    @Test
    fun aCodeScannedInARelatedListNarrowsItToTheRowsOfThatCode() {
        val show = operateOnRepairs("Scan a part")
        val capture = shadowOf(show).nextStartedActivityForResult
        assertEquals(com.google.zxing.activity.CaptureActivity::class.java.name, capture.intent.component?.className)
        // Feeds the scanner's result back as `"PART-77"`, as if the code had been scanned; the
        // list then keeps only rows of that part.
        shadowOf(show).receiveResult(capture.intent, android.app.Activity.RESULT_OK, Intent().putExtra("result", "PART-77"))
        AppRun.settle { !AppRun.visibleTexts(show).contains("Valve cleaned") }
        val texts = AppRun.visibleTexts(show)
        assertTrue(texts.toString(), texts.contains("Burner replaced") && !texts.contains("Valve cleaned"))
    }

    @Test
    fun aRelatedListsDateRuleSpansTheWholeDay() {
        // The rule maps the parameter's `visitDate` of type `java.util.Date` onto the related
        // list's `planDate` search field.
        val rule = """[{"paramField":"visitDate","dbType":"java.util.Date","searchField":"planDate"}]"""
        val condition = com.talvidor.crmv.fragment.ShowRecordRelevantListFragment().undecodeDic(
            com.talvidor.crmv.dataModels.PerigonItemModel(JSONObject().put("rule", rule)),
            JSONObject().put("visitDate", "2026-03-05T04:00:00Z")).single() as JSONObject
        val start = condition.getString("startDateFieldValue")
        // Comparing against the string's own first ten characters, its date part, keeps the test
        // independent of the zone the date converts to. Start is that day at midnight and end is
        // the same day at the last second.
        assertEquals(start.take(10) + " 00:00:00", start)
        assertEquals(start.take(10) + " 23:59:59", condition.getString("endDateFieldValue"))
    }

    /** [show]'s Repairs tab, once it shows [repair]. */
    private fun openRepairs(show: ShowRecordActivity, repair: String) {
        tapText(show.window.decorView, AppRun.visibleTexts(show).first { it.startsWith("Repairs") })
        AppRun.settle { AppRun.visibleTexts(show).contains(repair) }
    }

    /** The device's Repairs tab, with [operation] tapped on its operation panel. */
    private fun operateOnRepairs(operation: String, list: ListActivity2 = openList("Devices")): ShowRecordActivity {
        val show = openDevice(list = list)
        openRepairs(show, "Valve cleaned")
        show.findViewById<View>(R.id.operation_layout).performClick()
        tapText(show.findViewById(R.id.relevant_list_operation_view), operation)
        return show
    }

    /** The related list showing [text]: its ListView (row 0 is its header). */
    private fun relatedList(show: ShowRecordActivity, text: String): ListView {
        // The `as View` cast throws if no view shows the text; the loop then climbs to the
        // enclosing `ListView`.
        var view = AppRun.withText(show.window.decorView, text) as View
        while (view !is ListView) view = view.parent as View
        return view
    }

    @Test
    fun aRelatedAddShowsInItsRecordsTabAndKeepsTheOtherRecordsRows() {
        val list = openList("Devices")
        val show = operateOnRepairs("Add", list)
        val form = FormScreen.shown(AppRun.follow(show, FormActivity::class.java))
        // The form opened from the related tab already shows the parent device's name.
        AppRun.settle { AppRun.visibleTexts(form).contains("Boiler B1") }
        assertTrue(AppRun.visibleTexts(form).toString(), AppRun.visibleTexts(form).contains("Boiler B1"))
        FormScreen.type(form, "Repair", "Pilot relit")
        FormScreen.tapRight(form)
        AppRun.settle { form.isFinishing }
        AppRun.returnResult(show, form)
        AppRun.settle { AppRun.visibleTexts(show).contains("Pilot relit") }
        // After the form's result reaches the detail, the related list has the header plus three
        // repairs: Boiler B1's two and the new one.
        assertEquals(1 + 3, relatedList(show, "Pilot relit").count)
        // Opening the second device still shows its own repair, so the add did not replace other
        // records' rows.
        openRepairs(openDevice(list = list, row = 1), "Gas refilled")
    }

    @Test
    fun aRelatedListsBatchModifyFillsTheFormAndSetsTheFieldOnEachPickedRow() {
        val show = operateOnRepairs("Close repairs")
        val repairs = relatedList(show, "Valve cleaned")
        // Positions 1 and 2 are the first two repairs, since the header is at position 0.
        AppRun.tapRow(repairs, 1)
        AppRun.tapRow(repairs, 2)
        // The batch bar of the related list itself confirms the pick, which opens a form for the
        // fields to set.
        repairs.findViewById<View>(R.id.batch_operation_view).findViewById<View>(R.id.confirm_text_view).performClick()
        val form = AppRun.follow(show, FormActivity::class.java)
        AppRun.settle { form.findViewById<ListView>(R.id.list_view).adapter != null }
        AppRun.tapRow(form.findViewById(R.id.list_view), 0)
        val edit = AppRun.follow(form, FieldEditActivity::class.java)
        edit.findViewById<EditText>(R.id.content_edit_text).setText("Done")
        edit.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.returnResult(form, edit)
        form.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.settle { form.isFinishing }
        // Exactly the two picked repairs of device `5001` got the value, and none of device
        // `5002`.
        assertEquals(2, total("device_archive_detail", mapOf("result" to "Done", "deviceId" to "5001")))
        assertEquals(0, total("device_archive_detail", mapOf("result" to "Done", "deviceId" to "5002")))
    }

    @Test
    fun aPhoneFieldCallsThroughTheBridgedVirtualNumber() {
        val show = openDevice()
        // The call permission is granted first so the tap can start a call intent.
        shadowOf(show.application).grantPermissions(android.Manifest.permission.CALL_PHONE)
        val phone = AppRun.withText(show.window.decorView, "13911112222")!!
        var row = phone
        // Climbs from the phone text to the row that holds the call button.
        while (row.findViewById<View>(R.id.call_image_view) == null) row = row.parent as View
        row.findViewById<View>(R.id.call_image_view).performClick()
        var call: Intent? = null
        // Each pass takes the next started intent and keeps it only if it is an `ACTION_CALL`;
        // other intents are consumed and dropped.
        AppRun.settle { call = call ?: shadowOf(show).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CALL }; call != null }
        // The dialed number is not the one displayed: the call goes to the number the server
        // returned.
        assertEquals("tel:17100000001", call?.dataString)
    }
}
