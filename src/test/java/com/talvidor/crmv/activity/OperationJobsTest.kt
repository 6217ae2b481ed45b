/*
 * Opens records of the customer pool and other modules through the Work tab and runs their
 * operations end to end against the test server. The operations covered are edit, copy, confirmed
 * and forbidden operations, delete, apply and audit, allocate, recover, transfer, print templates,
 * logistics and transport tracks, stock details, install tasks and their field steps, location,
 * web pages, change requests, photographs and field sign-on. openPool and openRecord lead to a
 * ShowRecordActivity, operate taps an operation from its menu, and helpers then drive the form,
 * dialog or picker it opens. Results are checked against the server's stored records with stored
 * and AppRun.call, not only against the screen. Seeded records are named by id: 401 to 403 in the
 * pool, 601 for the install task.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A record's operations (the customer pool's record screen), print templates and logistics tracking. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class OperationJobsTest {
    /**
     * Reports any request still unanswered when a test ends.
     */
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    /** Logs in as alice of acme and opens the Work tab's "Customer pool" list. */
    private fun openPool(): ListActivity2 {
        AppRun.startServer()
        val main = LoginScreen.openMain()
        LoginScreen.tapWorkMenu(main, "Customer pool")
        val list = AppRun.follow(main, ListActivity2::class.java)
        // The elvis operator binds before the comparison, so a list without an adapter counts as
        // zero rows until the first page arrives.
        AppRun.settle { list.findViewById<ListView>(R.id.list_view).adapter?.count ?: 0 > 0 }
        return list
    }

    /** From the pool list (or [list]), the record named [name], once its operation [firstOperation] is offered. */
    private fun openRecord(name: String, list: ListActivity2 = openPool(), firstOperation: String = "Edit"): ShowRecordActivity {
        val rows = list.findViewById<ListView>(R.id.list_view)
        // Only attached rows are searched, and the child index is shifted by firstVisiblePosition
        // to become the adapter position that tapRow expects.
        AppRun.settle(200)
        val row = (0 until rows.childCount).first { AppRun.withText(rows.getChildAt(it), name) != null }
        AppRun.tapRow(rows, row + rows.firstVisiblePosition)
        val show = AppRun.follow(list, ShowRecordActivity::class.java)
        // Operations arrive after the record, so the helper waits until the expected first
        // operation is present (shown or not) before returning.
        AppRun.settle { find(show.findViewById(R.id.operation_view), firstOperation) != null }
        return show
    }

    /** The view under [root] whose text is [text], shown or not. */
    private fun find(root: View, text: String): View? {
        if (root is TextView && root.text?.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Opens the record's operation menu and taps [text]. */
    private fun operate(show: ShowRecordActivity, text: String) {
        // Opens the header menu before clicking, so the operation is clicked in the state a user
        // would see.
        AppRun.tap(show.findViewById<View>(R.id.header_view).findViewById(R.id.menu_layout))
        (find(show.findViewById(R.id.operation_view), text) ?: throw AssertionError("no operation $text")).performClick()
        AppRun.settle(300)
    }

    /** Taps [text] in the dialog shown last. */
    private fun tapDialog(text: String) {
        val dialog = ShadowDialog.getLatestDialog() ?: throw AssertionError("no dialog")
        (find(dialog.window!!.decorView, text) ?: throw AssertionError("no $text in the dialog")).performClick()
        AppRun.settle(300)
    }

    /**
     * Collects the non-empty texts of the latest dialog in tree order, or an empty list if no
     * dialog was ever shown.
     */
    private fun dialogTexts(): List<String> {
        val texts = ArrayList<String>()
        fun walk(view: View) {
            if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        ShadowDialog.getLatestDialog()?.window?.decorView?.let { walk(it) }
        return texts
    }

    /** The stored record [id] of the pool. */
    private fun stored(id: Int): JSONObject =
        AppRun.call(UrlHelper.getRecordUrl("pool_customer"), mapOf("id" to id)).getJSONArray("data").getJSONObject(0)

    /**
     * With the default condition the full settle time passes. The latest toast is returned whether
     * or not done became true.
     */
    private fun toastAfter(done: () -> Boolean = { false }): String? {
        AppRun.settle(3000) { done() }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * A form is submitted through the right-hand button of its title bar.
     */
    private fun submit(form: FormActivity) =
        form.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()

    /** Picks the row showing [name] in a select list that [from] opened, and hands it back. */
    private fun pick(from: Activity, name: String) {
        // The row is chosen among attached children and its index is passed straight to tapRow, so
        // the name must be among the top rows of the picker.
        val picker = AppRun.follow(from, ListActivity2::class.java)
        val rows = picker.findViewById<ListView>(R.id.list_view)
        AppRun.settle { (0 until rows.childCount).any { AppRun.withText(rows.getChildAt(it), name) != null } }
        AppRun.tapRow(rows, (0 until rows.childCount).first { AppRun.withText(rows.getChildAt(it), name) != null })
        // Hands the picker's result back to the screen that opened it, which is needed because the
        // test drives each activity by hand.
        AppRun.returnResult(from, picker)
        AppRun.settle(300)
    }

    @Test
    fun editStoresTheChangedFieldAndTheRecordShowsIt() {
        val show = openRecord("Aspen Dental")
        operate(show, "Edit")
        val form = AppRun.follow(show, FormActivity::class.java)
        AppRun.settle { form.findViewById<ListView>(R.id.list_view).adapter != null }
        // Row 0 of the pool's edit form is the name field.
        AppRun.tapRow(form.findViewById(R.id.list_view), 0)
        val edit = AppRun.follow(form, FieldEditActivity::class.java)
        edit.findViewById<EditText>(R.id.content_edit_text).setText("Aspen Dental Group")
        edit.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.returnResult(form, edit)
        submit(form)
        AppRun.settle { form.isFinishing }
        // The finished form's result is passed back to the record screen, which is what makes it
        // show the new name.
        AppRun.returnResult(show, form)
        AppRun.settle { AppRun.visibleTexts(show).contains("Aspen Dental Group") }
        assertTrue(AppRun.visibleTexts(show).contains("Aspen Dental Group"))
        assertEquals("Aspen Dental Group", stored(401).getString("name"))
    }

    @Test
    fun copyInsertsANewRecordWithTheShownValues() {
        val show = openRecord("Aspen Dental")
        operate(show, "Copy")
        val form = AppRun.follow(show, FormActivity::class.java)
        AppRun.settle { form.findViewById<ListView>(R.id.list_view).adapter != null }
        submit(form)
        AppRun.settle { form.isFinishing }
        // Querying by name finds both the original and the copy, and the copy comes second with
        // the same phone.
        val copies = AppRun.call(UrlHelper.getRecordUrl("pool_customer"), mapOf("name" to "Aspen Dental")).getJSONArray("data")
        assertEquals(2, copies.length())
        assertEquals("13500000001", copies.getJSONObject(1).getString("phone"))
    }

    @Test
    fun aConfirmedOperationStoresItsFieldValues() {
        val show = openRecord("Aspen Dental")
        operate(show, "Make key account")
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Make this a key account?"))
        tapDialog(LanguagesHelper.remindConfirm)
        // The toast is read only after the server stores level A, so it belongs to this operation.
        assertEquals(LanguagesHelper.hintOperationSuccess, toastAfter { stored(401).getString("level") == "A" })
        assertEquals("A", stored(401).getString("level"))
    }

    @Test
    fun anOperationTheServerForbidsForTheStoredRecordOnlyOffersAReload() {
        val show = openRecord("Aspen Dental")
        // Closed on the server since the record was listed: the app's copy still allows "Close".
        AppRun.call(UrlHelper.updateRecordUrl("pool_customer"), mapOf("id" to 401, "customerState" to 9, "level" to "C"))
        operate(show, "Close")
        AppRun.settle { dialogTexts().contains(LanguagesHelper.remindOperationIsDisabledMessage) }
        assertTrue(dialogTexts().toString(), dialogTexts().contains(LanguagesHelper.remindOperationIsDisabledMessage))
        tapDialog(LanguagesHelper.remindRefresh)
        AppRun.settle { AppRun.visibleTexts(show).contains("Prospect") }
        assertTrue(AppRun.visibleTexts(show).contains("Prospect"))
    }

    @Test
    fun deleteRemovesTheRecordAndTheListNoLongerShowsIt() {
        val list = openPool()
        val show = openRecord("Copper Works", list)
        operate(show, "Delete")
        tapDialog(LanguagesHelper.remindConfirm)
        // The record screen finishes after a confirmed delete, and its result makes the pool list
        // reload without that record.
        AppRun.settle { show.isFinishing }
        AppRun.returnResult(list, show)
        AppRun.settle { !AppRun.visibleTexts(list).contains("Copper Works") }
        assertTrue(AppRun.visibleTexts(list).toString(), AppRun.visibleTexts(list).containsAll(listOf("Aspen Dental", "Birchwood Cafe")))
        assertTrue(!AppRun.visibleTexts(list).contains("Copper Works"))
    }

    @Test
    fun anAppliedCustomerPassedByTheAuditGoesToTheApplicant() {
        val show = openRecord("Aspen Dental")
        operate(show, "Apply")
        // Aspen Dental went back to the pool on 2026-11-17: the dialog names it and the days since.
        val days = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.of(2026, 11, 17), java.time.LocalDate.now())
        assertTrue(dialogTexts().toString(), dialogTexts().contains(LanguagesHelper.remindRecoveryValidateMessage("Aspen Dental", days.toString())))
        tapDialog(LanguagesHelper.remindConfirm)
        // Applying moves record 401 to customerState 2.
        AppRun.settle { stored(401).getInt("customerState") == 2 }
        assertEquals(2, stored(401).getInt("customerState"))
        // The screen's own copy of the record must reach state 2 before the audit, otherwise the
        // audit would run against the old state.
        AppRun.settle { AppRun.visibleTexts(show).isNotEmpty() && show.recordData.optInt("customerState") == 2 }
        operate(show, "Audit application")
        tapDialog(LanguagesHelper.sheetAdopt)
        AppRun.settle { stored(401).getInt("customerState") == 3 }
        // Adopting the application gives the customer to the applicant, the logged-in employee
        // with id 1, and sets state 3.
        assertEquals(1, stored(401).getJSONObject("owner").getInt("id"))
    }

    @Test
    fun aRejectedApplicationPutsTheCustomerBackAndOnlyIdleCustomersCanBeApplied() {
        val show = openRecord("Birchwood Cafe")
        operate(show, "Apply")
        // Record 402 is not idle, so Apply is refused with a toast and no dialog.
        assertEquals(LanguagesHelper.hintCustomerIsNotInIdleStateAndCannotApply, ShadowToast.getTextOfLatestToast())
        operate(show, "Audit application")
        // Rejecting the application returns record 402 to state 1 with no owner.
        tapDialog(LanguagesHelper.sheetNotAdopt)
        AppRun.settle { stored(402).getInt("customerState") == 1 }
        assertEquals(1, stored(402).getInt("customerState"))
        assertTrue(!stored(402).has("owner"))
    }

    @Test
    fun allocationGivesTheCustomerToThePickedEmployee() {
        val show = openRecord("Aspen Dental")
        operate(show, "Allocate")
        pick(show, "Carl Zhou")
        // recovered to the pool before: confirmed first
        tapDialog(LanguagesHelper.remindConfirm)
        AppRun.settle { stored(401).has("owner") }
        assertEquals("Carl Zhou", stored(401).getJSONObject("owner").getString("name"))
        assertEquals(3, stored(401).getInt("customerState"))
    }

    @Test
    fun recoverPutsAnOwnedCustomerBackAndTheServersRefusalIsShown() {
        val show = openRecord("Copper Works")
        operate(show, "Recover")
        // Recovering record 403 returns it to state 1 and removes its owner.
        AppRun.settle { stored(403).getInt("customerState") == 1 }
        assertTrue(!stored(403).has("owner"))
        // Already back in the pool: the server refuses and its message is shown.
        AppRun.settle { show.recordData.optInt("customerState") == 1 }
        // With deptAllocateState reset on the server, a second Recover reaches the server, which
        // refuses it. The toast count taken before it makes the wait end on the new toast, not an
        // old one.
        AppRun.call(UrlHelper.updateRecordUrl("pool_customer"), mapOf("id" to 403, "deptAllocateState" to 0))
        val before = ShadowToast.shownToastCount()
        operate(show, "Recover")
        AppRun.settle { ShadowToast.shownToastCount() > before }
        assertEquals("客户Copper Works没有负责人", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun transferGivesTheRecordToThePickedEmployee() {
        val show = openRecord("Aspen Dental")
        operate(show, "Transfer")
        pick(show, "Carl Zhou")
        AppRun.settle { stored(401).has("owner") }
        assertEquals("Carl Zhou", stored(401).getJSONObject("owner").getString("name"))
        assertEquals(LanguagesHelper.hintOperationSuccess, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPickedPrintTemplateIsFilledWithTheRecordPreviewedDownloadedOpenedAndTurnedToAPdf() {
        val show = openRecord("Copper Works")
        operate(show, "Print")
        // Print opens the template list, where one template is expected for this module.
        val print = AppRun.follow(show, PrintModelActivity::class.java)
        val rows = print.findViewById<ListView>(R.id.list_view)
        AppRun.settle { rows.adapter?.count ?: 0 > 0 }
        assertEquals(listOf("Customer card"), (0 until rows.adapter.count).map { (rows.adapter.getItem(it) as com.talvidor.crmv.viewModels.PrintModelModel).name })
        rows.performItemClick(rows.getChildAt(0), 0, 0)
        val preview = print.findViewById<ViewGroup>(R.id.show_view)
        AppRun.settle { preview.visibility == View.VISIBLE }
        // The preview's WebView is not rendered, so its last URL is fetched to check that the
        // template was filled with record 403's fields.
        val page = java.net.URL(shadowOf(preview.getChildAt(0) as android.webkit.WebView).lastLoadedUrl).readText()
        assertTrue(page, page.contains("Customer: Copper Works\nPhone: 13500000003\nLevel: B"))
        // Storage permissions are granted before Download, because the file is written to external
        // storage.
        shadowOf(print.application).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        find(preview, LanguagesHelper.uiPrintModelDownload)!!.performClick()
        AppRun.settle { find(preview, LanguagesHelper.uiPrintModelShow) != null }
        // The download is recorded in the local database with id 1, and its name starts with the
        // record name and the template name.
        val files = com.talvidor.crmv.helper.SQLiteHelper.selectMyFileRecords(print, 1)
        assertTrue(files.toString(), files.size == 1 && files[0].name.startsWith("Copper Works-Customer card"))
        find(preview, LanguagesHelper.uiPrintModelShow)!!.performClick()
        // Show opens the file by its Word document MIME type.
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", shadowOf(print).nextStartedActivity.type)
        find(preview, LanguagesHelper.uiPrintModelTurnToPDF)!!.performClick()
        AppRun.settle { shadowOf(print).peekNextStartedActivity()?.type == "application/pdf" }
        assertEquals("application/pdf", shadowOf(print).nextStartedActivity?.type)
        val pdf = com.talvidor.crmv.helper.SQLiteHelper.selectMyFileRecords(print, 1).first { it.type == "pdf" }
        // The PDF is looked up by type and read with PDFBox, so its text is checked, not just that
        // it exists.
        val text = org.apache.pdfbox.Loader.loadPDF(com.talvidor.crmv.helper.ExternalStorageHelper.createPrintModelFilePath(print, pdf.name)).use {
            org.apache.pdfbox.text.PDFTextStripper().getText(it) }
        assertTrue(text, text.contains("Customer: Copper Works"))
    }

    /** Taps the waybill field of the record [name]; the logistics screen it opens, settled. */
    private fun openLogistics(name: String): SeeLogisticsActivity {
        val show = openRecord(name)
        val fields = show.findViewById<View>(R.id.view_pager).findViewById<ListView>(R.id.list_view)
        // The Waybill row is found among attached children and its child index is tapped directly,
        // so it must be among the top rows.
        AppRun.settle { (0 until fields.childCount).any { AppRun.withText(fields.getChildAt(it), "Waybill") != null } }
        AppRun.tapRow(fields, (0 until fields.childCount).first { AppRun.withText(fields.getChildAt(it), "Waybill") != null })
        val logistics = AppRun.follow(show, SeeLogisticsActivity::class.java)
        // The fixed settle lets the tracking query return before the tests read the steps or the
        // toast.
        AppRun.settle(1000)
        return logistics
    }

    @Test
    fun aWaybillShowsItsTrackingStepsNewestFirst() {
        val logistics = openLogistics("Aspen Dental")
        val steps = logistics.findViewById<ListView>(R.id.list_view)
        AppRun.settle { steps.adapter?.count ?: 0 > 0 }
        assertEquals(3, steps.adapter.count)
        val texts = AppRun.visibleTexts(logistics)
        // Both steps must be found, and the delivered step must come before pick-up: newest first.
        assertTrue(texts.toString(), texts.indexOf("Delivered, signed by front desk") in 0 until texts.indexOf("Picked up in Shenzhen"))
    }

    @Test
    fun anUnknownWaybillShowsTheServersMessage() {
        openLogistics("Copper Works")
        AppRun.settle { ShadowToast.getTextOfLatestToast()?.contains("EMS404") == true }
        // For an unknown waybill, the server's own message, which names the waybill number, is
        // shown as a toast.
        assertEquals("快递单号EMS404查询不到物流信息", ShadowToast.getTextOfLatestToast())
    }

    /** Taps the record's detail field [label] once its rows are loaded; the texts of the detail screen it opens. */
    private fun detailRows(show: ShowRecordActivity, label: String, rows: Int): List<String> {
        val fields = show.findViewById<View>(R.id.view_pager).findViewById<ListView>(R.id.list_view)
        val count = LanguagesHelper.uiFormDetailRecordsCount(rows.toString())
        // A row matches only if it shows both the label and the record count text, so the tap
        // waits until that detail's rows have been counted.
        fun row() = (0 until fields.childCount).firstOrNull { fields.getChildAt(it).let { v -> AppRun.withText(v, label) != null && AppRun.withText(v, count) != null } }
        AppRun.settle { row() != null }
        AppRun.tapRow(fields, (row() ?: throw AssertionError("no $label with $count")) + fields.firstVisiblePosition)
        AppRun.settle { shadowOf(show).peekNextStartedActivity()?.component?.className == FieldEditActivity::class.java.name }
        val detail = AppRun.follow(show, FieldEditActivity::class.java)
        AppRun.settle(300)
        // The detail screen is finished before returning, so the next call follows a fresh screen.
        return AppRun.visibleTexts(detail).also { detail.finish() }
    }

    @Test
    fun theRecordsStockInAndStockOutShowItsInStorageAndOutStorageDetails() {
        val show = openRecord("Aspen Dental")
        val stockOut = detailRows(show, "Stock out", 2)
        // Stock out must list only this record's two items and not those of another record.
        assertTrue(stockOut.toString(), stockOut.containsAll(listOf("Router", "Network cable")) && "Coffee grinder" !in stockOut)
        val stockIn = detailRows(show, "Stock in", 1)
        assertTrue(stockIn.toString(), "Returned router" in stockIn && "Router" !in stockIn)
    }

    /** Fills the [row]-th field of [form] with [text] through its field editor. */
    private fun fillField(form: FormActivity, text: String, row: Int = 0) {
        AppRun.settle { form.findViewById<ListView>(R.id.list_view).adapter != null }
        AppRun.tapRow(form.findViewById(R.id.list_view), row)
        val edit = AppRun.follow(form, FieldEditActivity::class.java)
        edit.findViewById<EditText>(R.id.content_edit_text).setText(text)
        edit.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.returnResult(form, edit)
    }

    @Test
    fun anInstallTaskIsMadeForWhatIsLeftOfTheQuantityAndNoneWhenNothingIsLeft() {
        val list = openPool()
        val show = openRecord("Aspen Dental", list)
        operate(show, "Make install task")
        val form = AppRun.follow(show, FormActivity::class.java)
        fillField(form, "Chairs at Aspen")
        // The form must show 2 as what is left of the quantity.
        assertTrue(AppRun.visibleTexts(form).toString(), AppRun.visibleTexts(form).contains("2"))
        submit(form)
        AppRun.settle { form.isFinishing }
        val task = AppRun.call(UrlHelper.getRecordUrl("installTask"), mapOf("subject" to "Chairs at Aspen")).getJSONArray("data").getJSONObject(0)
        assertEquals("401", task.getString("installOrderDetail"))
        assertEquals("2", task.getString("num"))
        // After the task is made, the stored count in the odd-named yzazrwnum field reads 3.
        assertEquals(3, stored(401).getInt("yzazrwnum"))

        // The first record screen is closed before the next record is opened from the same pool
        // list.
        show.finish()
        val used = openRecord("Birchwood Cafe", list)
        operate(used, "Make install task")
        // Record 402 already has an install task, so a new one is refused with a toast.
        assertEquals(LanguagesHelper.hintAlreadyBuiltInstallOrderAndCannotBuild, ShadowToast.getTextOfLatestToast())
    }

    /** Logs in, opens the Work tab's "My pick" install tasks and the seeded task. */
    private fun openInstallTask(): ShowRecordActivity {
        AppRun.startServer()
        // The setting that opens every Work-tab group (closed ones show four menus).
        com.talvidor.crmv.helper.SharedPreferencesHelper.putOpenWorkMenu(org.robolectric.RuntimeEnvironment.getApplication(), true)
        val main = LoginScreen.openMain()
        LoginScreen.tapWorkMenu(main, "My pick")
        val list = AppRun.follow(main, ListActivity2::class.java)
        AppRun.settle { list.findViewById<ListView>(R.id.list_view).adapter?.count ?: 0 > 0 }
        // Install task records offer Depart first, so the helper waits for Depart rather than
        // Edit.
        return openRecord("Router at Lumen Retail", list, "Depart")
    }

    private fun task(): JSONObject =
        AppRun.call(UrlHelper.getRecordUrl("installTask"), mapOf("id" to 601)).getJSONArray("data").getJSONObject(0)

    /** Runs the step [text]: its form, a remark, submitted. */
    private fun step(show: ShowRecordActivity, text: String): FormActivity {
        operate(show, text)
        val form = AppRun.follow(show, FormActivity::class.java)
        // The sign-on form asks for the customer visited first.
        if (text == "Sign on") {
            AppRun.settle { form.findViewById<ListView>(R.id.list_view).adapter != null }
            AppRun.tapRow(form.findViewById(R.id.list_view), 0)
            pick(form, "Lumen Retail")
        }
        fillField(form, "$text done", if (text == "Sign on") 1 else 0)
        // The wait ends when the form finishes or a new toast appears, so a refused step returns
        // at once instead of waiting out the settle.
        val toasts = ShadowToast.shownToastCount()
        submit(form)
        AppRun.settle { form.isFinishing || ShadowToast.shownToastCount() > toasts }
        AppRun.settle(200)
        return form
    }

    @Test
    fun theFieldStepsMoveTheInstallTaskOnAndSignOutWaitsForSignOn() {
        val show = openInstallTask()
        val early = step(show, "Sign out")
        // Sign out before sign on is refused with a toast and the form stays open.
        assertEquals("请先签到", ShadowToast.getTextOfLatestToast())
        assertTrue(!early.isFinishing)
        // The steps must run in this order, and each moves task 601 to the stored state paired
        // with it.
        for ((text, state) in listOf("Depart" to "departed", "Arrive" to "arrived", "Sign on" to "signed on", "Sign out" to "signed out")) {
            assertTrue(step(show, text).isFinishing)
            assertEquals(state, task().getString("taskState"))
        }
        val records = AppRun.call(UrlHelper.getRecordUrl("outsite_record"), mapOf("installTask" to 601)).getJSONArray("data")
        // Each accepted step also stores a field record with its step code, in the order the steps
        // ran.
        assertEquals(listOf("depart", "reach", "signon", "signout"), (0 until records.length()).map { records.getJSONObject(it).getString("step") })
    }

    @Test
    fun completeStoresTheResultAndAssignGivesTheTaskToTheServiceMan() {
        val show = openInstallTask()
        step(show, "Complete")
        assertEquals("completed", task().getString("taskState"))
        assertEquals("Complete done", task().getString("result"))
        operate(show, "Assign")
        pick(show, "Carl Zhou")
        AppRun.settle { task().getString("taskState") == "assigned" }
        // Assigning gives task 601 to the picked employee, stored with id 21, and its state
        // becomes assigned.
        assertEquals(21, task().getJSONObject("serviceMan").getInt("id"))
    }

    @Test
    fun theTransportTrackShowsTheRecordsStatesNewestFirstOnTheMap() {
        val list = openPool()
        val show = openRecord("Aspen Dental", list)
        operate(show, "Transport track")
        AppRun.settle { shadowOf(show).peekNextStartedActivity() != null }
        val map = AppRun.follow(show, BaiduMapActivity::class.java)
        // The map screen receives the record's states as JSON in its intent, newest first.
        val points = org.json.JSONArray(map.intent.getStringExtra("TRANSPORT_LOCUS_DATA"))
        assertEquals(listOf("Guangzhou hub", "Shenzhen depot"), (0 until points.length()).map { points.getJSONObject(it).getString("location") })

        show.finish()
        val none = openRecord("Birchwood Cafe", list)
        operate(none, "Transport track")
        // Record 402 has no transport states, so a failure toast is shown instead of the map.
        AppRun.settle { ShadowToast.getTextOfLatestToast() == LanguagesHelper.errorLoadTransportLocusFailure }
        assertEquals(LanguagesHelper.errorLoadTransportLocusFailure, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun submitLocationStoresTheFixTheLocationServiceGives() {
        val manager = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager::class.java)
        // The location must be set before the map opens, so the map has a fix to hand back.
        shadowOf(manager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER,
            android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = 31.23; longitude = 121.47 })
        val show = openRecord("Aspen Dental")
        operate(show, "Submit location")
        val map = AppRun.follow(show, BaiduMapActivity::class.java)
        AppRun.settle(1000)
        map.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.returnResult(show, map)
        tapDialog(LanguagesHelper.remindConfirm)
        AppRun.settle { stored(401).optDouble("latitude") == 31.23 }
        // The longitude is stored under the key longtitude, as spelled.
        assertEquals(121.47, stored(401).getDouble("longtitude"), 1e-9)
    }

    @Test
    fun theOutPageOpensTheConfiguredPageWithTheRecordsValues() {
        val show = openRecord("Aspen Dental")
        operate(show, "Web page")
        val page = AppRun.follow(show, WebViewActivity::class.java)
        val url = page.intent.getStringExtra("ENTER_URL")
        // The configured page URL carries the record id and the session token.
        assertEquals(UrlHelper.serviceAddress + "poolCustomer/page?id=401&token=" + com.talvidor.crmv.helper.LoginHelper.accountModel.authToken, url)
        val text = java.net.URL(shadowOf(page.findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadedUrl).readText()
        assertTrue(text, text.contains("<dt>Customer name</dt><dd>Aspen Dental</dd>"))
    }

    /** The row of [form]'s field list that shows [label]. */
    private fun formRow(form: FormActivity, label: String): Int {
        val rows = form.findViewById<ListView>(R.id.list_view)
        AppRun.settle { rows.adapter != null && (0 until rows.childCount).any { AppRun.withText(rows.getChildAt(it), label) != null } }
        // Returns an adapter position: the attached child's index plus firstVisiblePosition.
        return (0 until rows.childCount).first { AppRun.withText(rows.getChildAt(it), label) != null } + rows.firstVisiblePosition
    }

    @Test
    fun aCustomerIsTransferredToTheEmployeePickedOnTheTransferForm() {
        AppRun.startServer()
        val main = LoginScreen.openMain()
        LoginScreen.tapWorkMenu(main, "Customers")
        val list = AppRun.follow(main, ListActivity2::class.java)
        AppRun.settle { list.findViewById<ListView>(R.id.list_view).adapter?.count ?: 0 > 0 }
        // Customer records offer Transfer as their first operation, so the helper waits for it
        // instead of Edit.
        val show = openRecord("Lumen Retail", list, "Transfer")
        operate(show, "Transfer")
        AppRun.settle { shadowOf(show).peekNextStartedActivity() != null }
        val form = AppRun.follow(show, FormActivity::class.java)
        AppRun.tapRow(form.findViewById(R.id.list_view), formRow(form, LanguagesHelper.uiFormEmployee))
        pick(form, "Carl Zhou")
        submit(form)
        AppRun.settle { form.isFinishing }
        val customer = AppRun.call(UrlHelper.getRecordUrl("customer"), mapOf("id" to 103)).getJSONArray("data").getJSONObject(0)
        assertEquals(21, customer.getJSONObject("owner").getInt("id"))
    }

    @Test
    fun aChangeRequestNeedsItsReasonAndIsStoredForTheRecord() {
        val show = openRecord("Aspen Dental")
        operate(show, "Request a change")
        val form = AppRun.follow(show, FormActivity::class.java)
        val rows = form.findViewById<ListView>(R.id.list_view)
        submit(form)
        AppRun.settle(300)
        // Submitting with Reason empty is refused with the required-field toast.
        assertEquals(LanguagesHelper.hintFieldIsRequired("Reason"), ShadowToast.getTextOfLatestToast())
        // The change fields open under the "data change" splitter.
        rows.getChildAt(formRow(form, LanguagesHelper.uiFormDataChange) - rows.firstVisiblePosition).findViewById<View>(R.id.operation_image_view).performClick()
        val reason = formRow(form, "Reason")
        AppRun.tapRow(form.findViewById(R.id.list_view), reason)
        val edit = AppRun.follow(form, FieldEditActivity::class.java)
        edit.findViewById<EditText>(R.id.content_edit_text).setText("Moved to a new street")
        edit.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.returnResult(form, edit)
        submit(form)
        AppRun.settle { form.isFinishing }
        // The request is stored as a data_modify record that points back to record 401 and its
        // module.
        val request = AppRun.call(UrlHelper.getRecordUrl("data_modify"), mapOf("objectId" to 401)).getJSONArray("data").getJSONObject(0)
        assertEquals("Moved to a new street", request.getString("reason"))
        assertEquals("pool_customer", request.getString("dataModifyModuleId"))
    }

    @Test
    fun theLinkedViewShowsTheLinkedRecord() {
        val show = openRecord("Aspen Dental")
        operate(show, "Linked task")
        AppRun.settle { shadowOf(show).peekNextStartedActivity() != null }
        val form = AppRun.follow(show, FormActivity::class.java)
        AppRun.settle { AppRun.visibleTexts(form).contains("Router at Lumen Retail") }
        assertTrue(AppRun.visibleTexts(form).toString(), AppRun.visibleTexts(form).contains("Router at Lumen Retail"))
    }

    // ------------------------------------------------------------------ photograph and field sign-on of a record

    /** The activity of [type] that [from] starts once its module has loaded (other intents, e.g. a permission request, are passed over). */
    private fun <T : Activity> started(from: Activity, type: Class<T>): T {
        // Consumes and drops intents for other screens, such as a permission request, until one
        // for the wanted class is at the front.
        AppRun.settle {
            while (shadowOf(from).peekNextStartedActivity()?.let { it.component?.className != type.name } == true) shadowOf(from).nextStartedActivity
            shadowOf(from).peekNextStartedActivity() != null
        }
        return AppRun.follow(from, type)
    }

    @Test
    fun aPhotographTakenFromTheRecordIsUploadedAndListedAmongItsPhotos() {
        val show = openRecord("Aspen Dental")
        operate(show, "Photograph")
        val photos = AppRun.follow(show, OutsideRecordPhotoListActivity::class.java)
        AppRun.settle(300)
        photos.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        val form = started(photos, FormActivity::class.java)
        fillField(form, "Front desk")
        AppRun.tapRow(form.findViewById(R.id.list_view), formRow(form, "Photos"))
        val edit = AppRun.follow(form, FieldEditActivity::class.java)
        AppRun.settle(100)
        val content = edit.findViewById<ViewGroup>(R.id.content_layout)
        // The last child of the photo field's content is the add button, placed after any photos
        // already chosen.
        content.getChildAt(content.childCount - 1).performClick()
        tapDialog(LanguagesHelper.sheetCamera)
        val camera = shadowOf(edit).nextStartedActivityForResult
        val uri = camera.intent.getParcelableExtra<android.net.Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!
        // Writes a 4 by 4 PNG to the file the camera intent's EXTRA_OUTPUT names. The file goes in
        // the photo path's folder, so the result can be returned with no data, as a camera writing
        // to EXTRA_OUTPUT does.
        java.io.FileOutputStream(java.io.File(com.talvidor.crmv.helper.ExternalStorageHelper.createPhotoPath(edit).parentFile, uri.lastPathSegment!!)).use {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null)
        edit.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.returnResult(form, edit)
        // The form's photo value only contains orgName once the upload has answered, so the test
        // waits for it before submitting.
        AppRun.settle { form.realTimeFormValues.optString("extendDocFile1").contains("orgName") }
        submit(form)
        AppRun.settle { form.isFinishing }
        AppRun.returnResult(photos, form)
        AppRun.settle { AppRun.visibleTexts(photos).contains("Front desk") }
        assertTrue(AppRun.visibleTexts(photos).toString(), AppRun.visibleTexts(photos).contains("Front desk"))
        // The record's photos come back as groups. The single group holds a JSON string of files,
        // and the first file must be served with content.
        val stored = AppRun.call(UrlHelper.getPhotoData("pool_customer"), mapOf("id" to 401)).getJSONObject("data").getJSONArray("photos")
        assertEquals(1, stored.length())
        val name = org.json.JSONArray(stored.getJSONObject(0).getString("photos")).getJSONObject(0).getString("name")
        assertTrue(java.net.URL(UrlHelper.getFileAddress(name)).openStream().use { it.readBytes() }.isNotEmpty())
    }

    @Test
    fun theFieldSignOnOfARecordNeedsAPlaceAndIsStoredWithThePlacePicked() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER,
            android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = 22.54; longitude = 114.06; time = System.currentTimeMillis() })
        val show = openRecord("Aspen Dental")
        operate(show, "Field sign-on")
        val form = started(show, FormActivity::class.java)
        assertEquals("outsite_record", form.intent.getStringExtra("MODULE_ID"))
        AppRun.tapRow(form.findViewById(R.id.list_view), formRow(form, "Customer"))
        pick(form, "Northwind Foods")
        val toasts = ShadowToast.shownToastCount()
        submit(form)
        // Submitting without a place is refused with a toast, and the form stays open.
        assertEquals("没有定位", toastAfter { ShadowToast.shownToastCount() > toasts })
        assertTrue(!form.isFinishing)
        AppRun.tapRow(form.findViewById(R.id.list_view), formRow(form, "Place"))
        val place = AppRun.follow(form, FieldEditActivity::class.java)
        AppRun.settle(500)
        // Confirming the place editor takes the location set above.
        place.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        AppRun.returnResult(form, place)
        submit(form)
        AppRun.settle { form.isFinishing }
        // Exactly one field record with actionKind 1 must exist, stored with the coordinates set
        // above.
        val stored = AppRun.call(UrlHelper.getRecordUrl("outsite_record"), mapOf("actionKind" to 1)).getJSONArray("data")
        assertEquals(1, stored.length())
        assertEquals(listOf(22.54, 114.06), listOf("latitude", "longtitude").map { stored.getJSONObject(0).getDouble(it) })
    }
}
