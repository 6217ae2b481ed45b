/*
 * Walks the record form end to end under Robolectric and checks both the form's live values and
 * what the server stored. The tests open the Opportunities list, add and edit records through each
 * kind of field editor, scan cards and codes, and search the business registry. FormScreen holds
 * the navigation steps, and each test composes them. Every step that opens an editor ends with
 * AppRun.returnResult so the form receives the editor's answer. cardPicture builds the PNG that
 * photographCard writes to the file the capture intent named, encoding text as black and white
 * blocks. The h2000dp qualifier gives a tall screen, so more form rows are laid out at once, and
 * the lookups by child position depend on that.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.talvidor.crmv.AppRun
import com.talvidor.crmv.activity.FormScreen.operate
import com.talvidor.crmv.activity.FormScreen.shown
import com.talvidor.crmv.activity.FormScreen.reach
import com.talvidor.crmv.activity.FormScreen.tapField
import com.talvidor.crmv.activity.FormScreen.editField
import com.talvidor.crmv.activity.FormScreen.tapRight
import com.talvidor.crmv.activity.FormScreen.type
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.toStringOfServicePattern
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.views.OperationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/** The record form and its field editors, business-card and code scans, business info search. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class FormJobsTest {
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    /** Logs in as alice of acme and opens the Work tab's "Opportunities" list. */
    private fun openList(): ListActivity2 = FormScreen.openList("Opportunities")

    private fun openAddForm(list: ListActivity2 = openList()): FormActivity = FormScreen.openAddForm(list)

    /**
     * realTimeFormValues is a JSON object, and optString gives an empty string for a missing key,
     * which the card test relies on.
     */
    private fun value(form: FormActivity, name: String): String = form.realTimeFormValues.optString(name)

    /** The camera that [from] asked for takes a picture of a card holding [lines]. */
    private fun photographCard(from: Activity, lines: String) {
        // This pops the pending camera intent. The call fails if nothing was started for a result.
        val camera = shadowOf(from).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // Only the last path segment of EXTRA_OUTPUT is used, joined to the folder createPhotoPath
        // puts photos in. That way the bytes land in the file the app will read back.
        val uri = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(ExternalStorageHelper.createPhotoPath(from).parentFile, uri.lastPathSegment!!).writeBytes(cardPicture(lines))
        // Null data matches a camera that wrote to EXTRA_OUTPUT, so the app has to read the file.
        shadowOf(from).receiveResult(camera.intent, Activity.RESULT_OK, null)
    }

    /** The form's Photos field gets a picture taken with the camera, saved back to the form. */
    private fun addPhoto(form: FormActivity) {
        val photos = editField(form, "Photos")
        val content = photos.findViewById<android.view.ViewGroup>(R.id.content_layout)
        // The last child of the Photos content layout is tapped as the entry that takes a new
        // picture.
        content.getChildAt(content.childCount - 1).performClick()
        photographCard(photos, "site=quay")
        tapRight(photos)
        AppRun.returnResult(form, photos)
        // The wait polls until the saved photos value contains orgName. A value without it counts
        // as not yet saved.
        AppRun.settle { form.realTimeFormValues.optString("photos").contains("orgName") }
    }

    /** Picks 2027-03-15 09:30 as the form's close date; the value the form then holds. */
    private fun pickCloseDate(form: FormActivity): String {
        tapField(form, "Close date")
        val picker = AppRun.follow(form, SelectDateActivity::class.java)
        // DatePicker months are zero-based, so 2 is the third month.
        picker.findViewById<android.widget.DatePicker>(R.id.date_picker).updateDate(2027, 2, 15)
        picker.findViewById<android.widget.TimePicker>(R.id.time_picker).apply { hour = 9; minute = 30 }
        picker.findViewById<View>(R.id.date_picker_view).findViewById<View>(R.id.confirm_text_view).performClick()
        AppRun.returnResult(form, picker)
        // GregorianCalendar is zero-based in the same way. Formatting it with
        // toStringOfServicePattern gives the expected text in the format the form stores.
        return java.util.GregorianCalendar(2027, 2, 15, 9, 30).time.toStringOfServicePattern()
    }

    private fun stored(name: String): org.json.JSONObject {
        val answer = AppRun.call(UrlHelper.getRecordUrl("opportunity"), mapOf("name" to name))
        // The total must be exactly 1, so a name stored twice or not at all fails here.
        assertEquals(1, answer.getInt("total"))
        return answer.getJSONArray("data").getJSONObject(0)
    }

    @Test
    fun theAddFormSavesEachKindOfFieldAndTheListShowsTheRecord() {
        val list = openList()
        val form = openAddForm(list)
        type(form, "Opportunity", "Quay Crane Lease")
        type(form, "Amount", "2500")
        type(form, "Address", "3 Pier Road, Ningbo")

        val select = editField(form, "Stage")
        AppRun.tapRow(select.findViewById(R.id.list_view), 0)
        AppRun.returnResult(form, select)

        val multi = editField(form, "Tags")
        val options = multi.findViewById<ListView>(R.id.list_view)
        // Rows 1 and 2 of the tag options are both ticked, and the list later shows them joined by
        // a comma.
        AppRun.tapRow(options, 1)
        AppRun.tapRow(options, 2)
        tapRight(multi)
        AppRun.returnResult(form, multi)
        AppRun.settle(100)
        assertTrue(AppRun.visibleTexts(form).toString(), AppRun.visibleTexts(form).containsAll(listOf("Quay Crane Lease", "Key account")))

        tapField(form, "Customer")
        val customers = reach(form, ListActivity2::class.java)
        // The elvis operator binds tighter than >, so this reads as (count ?: 0) > 0 and stays
        // false while the adapter is null.
        AppRun.settle { customers.findViewById<ListView>(R.id.list_view).adapter?.count ?: 0 > 0 }
        AppRun.tapRow(customers.findViewById(R.id.list_view), 0)
        AppRun.returnResult(form, customers)
        AppRun.settle(100)
        assertTrue(AppRun.visibleTexts(form).toString(), AppRun.visibleTexts(form).contains("Lumen Retail"))
        val closeDate = pickCloseDate(form)

        addPhoto(form)

        tapField(form, "Signature")
        val pad = form.findViewById<View>(R.id.signature_view)
        val hand = pad.findViewById<View>(R.id.hand_write_view)
        // All three events share one timestamp as both down time and event time. Only the action
        // and the point differ.
        val t = android.os.SystemClock.uptimeMillis()
        // DOWN at (10,10), MOVE to (60,60) and UP at (90,90) draw one diagonal stroke, so the pad
        // has something to save.
        listOf(android.view.MotionEvent.ACTION_DOWN to 10f, android.view.MotionEvent.ACTION_MOVE to 60f, android.view.MotionEvent.ACTION_UP to 90f)
            .forEach { (action, at) -> hand.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, at, at, 0)) }
        pad.findViewById<View>(R.id.confirm_text_view).performClick()
        AppRun.settle { form.realTimeFormValues.optString("sign").contains("orgName") }

        tapRight(form)
        // A successful save finishes the form, so the wait is on isFinishing rather than on a
        // toast.
        AppRun.settle { form.isFinishing }
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        // The form's result is handed to the list so the list reloads and shows the new record.
        AppRun.returnResult(list, form)
        AppRun.settle { AppRun.visibleTexts(list).contains("Quay Crane Lease") }
        assertTrue(AppRun.visibleTexts(list).toString(), AppRun.visibleTexts(list).containsAll(listOf("Quay Crane Lease", "hot,web")))
        val record = stored("Quay Crane Lease")
        // Both lists follow one order: four plain fields, then the customer's id. The customer is
        // a nested object, so its id is read separately and appended last.
        assertEquals(listOf("2500", "A", "hot,web", closeDate, "103"), listOf("amount", "stage", "tags", "closeDate").map { record.optString(it) } + record.getJSONObject("customer").getString("id"))
        for (file in listOf("photos", "sign")) {
            // Photos and sign are stored as JSON array strings. The first entry's name is turned
            // into a download address, and non-empty bytes show the file reached the server.
            val name = org.json.JSONArray(record.getString(file)).getJSONObject(0).getString("name")
            assertTrue(java.net.URL(UrlHelper.getFileAddress(name)).openStream().use { it.readBytes() }.isNotEmpty())
        }

        // Reopened from the list, the record shows what was saved.
        AppRun.tapRow(list.findViewById(R.id.list_view), 0)
        val show = reach(list, ShowRecordActivity::class.java)
        AppRun.settle { AppRun.visibleTexts(show).contains("Lumen Retail") }
        // Only the first ten characters of the close date are expected on the show screen, so the
        // time part is not checked there.
        assertTrue(AppRun.visibleTexts(show).toString(), AppRun.visibleTexts(show).containsAll(listOf("Quay Crane Lease", "Key account", "Lumen Retail", closeDate.take(10), "3 Pier Road, Ningbo")))
    }

    @Test
    fun aRecordsPhotoOpensBigAndItsCloseClosesIt() {
        val list = openList()
        val form = openAddForm(list)
        type(form, "Opportunity", "Quay Survey")
        addPhoto(form)
        tapRight(form)
        AppRun.settle { form.isFinishing }
        AppRun.returnResult(list, form)
        AppRun.settle { AppRun.visibleTexts(list).contains("Quay Survey") }
        AppRun.tapRowWithText(list.findViewById(R.id.list_view), "Quay Survey")
        val show = reach(list, ShowRecordActivity::class.java)
        AppRun.settle { AppRun.withText(show.window.decorView, "Photos") != null }
        var row = AppRun.withText(show.window.decorView, "Photos") as View
        // The search climbs from the Photos label to the first ancestor that holds a
        // content_layout, which is that field's row.
        while (row.findViewById<View>(R.id.content_layout) == null) row = row.parent as View
        // The first child of the row's content layout is the thumbnail of the saved photo.
        AppRun.tap(row.findViewById<android.view.ViewGroup>(R.id.content_layout).getChildAt(0))
        val big = show.findViewById<View>(R.id.show_big_picture_view)
        assertTrue(big.isShown)
        AppRun.tap(big.findViewById(R.id.close_btn))
        // Both must hold: the big picture is hidden, and the record screen is still showing, so
        // close only hid the overlay.
        assertTrue(!big.isShown && AppRun.visibleTexts(show).contains("Quay Survey"))
    }

    @Test
    fun aNumberOutsideItsLimitsIsRefusedByTheFieldEditor() {
        val form = openAddForm()
        val edit = editField(form, "Amount")
        val input = edit.findViewById<EditText>(R.id.content_edit_text)
        input.setText("0")
        tapRight(edit)
        // 0 is below the field's minimum and 100001 is above its maximum. Each refusal shows a
        // toast naming the limit.
        assertEquals("Amount最小值是1.0", ShadowToast.getTextOfLatestToast())
        input.setText("100001")
        tapRight(edit)
        assertEquals("Amount最大值是100000.0", ShadowToast.getTextOfLatestToast())
        // After both refusals the editor stays open, so nothing was passed back to the form.
        assertTrue(!edit.isFinishing)
    }

    @Test
    fun aValueTheServerAlreadyHoldsIsRefusedAsNotUnique() {
        val form = openAddForm()
        type(form, "Opportunity", "Harbor Fit-out")
        tapRight(form)
        AppRun.settle { ShadowToast.getTextOfLatestToast() != null }
        // The server already holds a record with this name, so saving is refused.
        assertEquals("“Harbor Fit-out”已存在", ShadowToast.getTextOfLatestToast())
        assertTrue(!form.isFinishing)
        // The count stays at 1, which shows the refused save added nothing.
        assertEquals(1, AppRun.call(UrlHelper.getRecordUrl("opportunity"), mapOf("name" to "Harbor Fit-out")).getInt("total"))
    }

    @Test
    fun aCompanyPickedFromTheBusinessRegistryFillsTheForm() {
        val form = openAddForm()
        type(form, "Opportunity", "Dock Expansion")
        tapField(form, "Company")
        val query = AppRun.follow(form, BusinessInfoQueryActivity::class.java)
        val companies = query.findViewById<ListView>(R.id.list_view)
        // The search sets the text and fires the IME search action, as the keyboard's search key
        // would.
        fun search(key: String) {
            query.findViewById<EditText>(R.id.search_edit_text).setText(key)
            query.findViewById<EditText>(R.id.search_edit_text).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        }
        search("Nowhere Trading")
        AppRun.settle { companies.adapter != null }
        // A search with no match must still set an adapter, with zero rows. Otherwise the wait
        // above never ends.
        assertEquals(0, companies.adapter.count)
        search("harbor")
        AppRun.settle { companies.adapter?.count ?: 0 > 0 }
        assertEquals(2, companies.adapter.count)
        AppRun.tapRow(companies, 0)
        val detail = query.findViewById<View>(R.id.enterprise_detail_view)
        AppRun.settle { detail.visibility == View.VISIBLE }
        assertTrue(AppRun.visibleTexts(query).toString(), AppRun.visibleTexts(query).contains("8 Quay Road, Ningbo"))
        detail.findViewById<View>(R.id.confirm_text_view).performClick()
        AppRun.returnResult(form, query)
        AppRun.settle(100)
        // The chosen company's detail fills three separate form values at once.
        assertEquals(listOf("Harbor Works Ltd", "8 Quay Road, Ningbo", "Lin Hai"), listOf("company", "address", "legalPerson").map { value(form, it) })
    }

    @Test
    fun anEditedRecordIsStoredWithItsChangedValues() {
        val list = openList()
        // Row 0 of the list is the stored record opened for editing. The check below expects its
        // amount to be 4200 before the change.
        AppRun.tapRow(list.findViewById(R.id.list_view), 0)
        val show = reach(list, ShowRecordActivity::class.java)
        AppRun.settle { AppRun.visibleTexts(show).contains("Harbor Fit-out") }
        // Edit is not on the screen directly. It is an item in the header menu, found by its text
        // once the menu opens.
        AppRun.tap(show.findViewById<View>(R.id.header_view).findViewById(R.id.menu_layout))
        AppRun.settle(100)
        AppRun.withText(show.window.decorView, "Edit")!!.performClick()
        val form = shown(reach(show, FormActivity::class.java))
        assertEquals("4200", value(form, "amount"))
        type(form, "Amount", "5100")
        tapRight(form)
        AppRun.settle { form.isFinishing }
        assertEquals(5100, stored("Harbor Fit-out").getInt("amount"))
    }

    @Test
    fun aCardFieldIsFilledFromItsPictureOrSaysThePictureHoldsNoCard() {
        val form = openAddForm()
        tapField(form, "Card")
        // An empty card holds only the trailing zero byte that cardPicture adds, so the picture
        // cannot be read and the card value stays empty.
        photographCard(form, "")
        AppRun.settle { ShadowToast.getTextOfLatestToast() == "解析图片失败" }
        assertEquals("解析图片失败", ShadowToast.getTextOfLatestToast())
        assertEquals("", value(form, "card"))

        tapField(form, "Card")
        // Card lines are key=value pairs separated by newlines, and each key fills a different
        // form value.
        photographCard(form, "name=Li Wei\ncompany=Maple Foods Ltd")
        AppRun.settle { value(form, "card").isNotEmpty() }
        assertEquals(listOf("Maple Foods Ltd", "Li Wei"), listOf("company", "legalPerson").map { value(form, it) })
        val rows = form.findViewById<ListView>(R.id.list_view)
        // getChildAt counts only rows that are laid out, so the adapter index is shifted by
        // firstVisiblePosition. This works only while the Card row is on screen.
        val card = rows.getChildAt((0 until rows.adapter.count).first { (rows.adapter.getItem(it) as FormFieldViewModel).fieldModel.label == "Card" } - rows.firstVisiblePosition)
        val picture = card.findViewById<android.view.ViewGroup>(R.id.content_layout).getChildAt(0)
        // A shown ImageView with a non-zero width proves the picture was actually laid out in the
        // row.
        assertTrue(picture is android.widget.ImageView && picture.isShown && picture.width > 0)
    }

    @Test
    fun aPhotographedBusinessCardFillsTheAddForm() {
        val list = openList()
        // From the list, the operation menu starts the camera directly, with no choice sheet in
        // between.
        operate(list, "Scan a card")
        photographCard(list, "name=Li Wei\ncompany=Maple Foods Ltd\ntelephone=13911112222")
        val form = shown(reach(list, FormActivity::class.java))
        assertEquals(listOf("Maple Foods Ltd", "13911112222", "Li Wei"), listOf("company", "phone", "legalPerson").map { value(form, it) })
    }

    @Test
    fun aCardScannedFromTheWorkTabOpensTheCustomerFormOrTheSimilarCustomers() {
        AppRun.startServer()
        val main = LoginScreen.openMain()
        fun scanCard(lines: String) {
            LoginScreen.tapWorkMenu(main, "Scan a card")
            photographCard(main, lines)
        }
        // A card with no text, scanned from the Work tab, gives a different message from the
        // form's Card field.
        scanCard("")
        AppRun.settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("未识别到名片信息", ShadowToast.getTextOfLatestToast())

        // The work_tel line fills the phone value, the same as telephone does in the other card
        // tests.
        scanCard("name=Lin Hao\ncompany=Harbor Tech\nwork_tel=057188001234")
        val form = shown(reach(main, FormActivity::class.java))
        assertEquals(listOf("Harbor Tech", "057188001234"), listOf("name", "phone").map { value(form, it) })

        // A company that is already stored opens a list of similar customers instead of a form.
        // The absent second name shows the list is filtered.
        scanCard("name=Kim Lee\ncompany=Lumen Retail")
        val similar = reach(main, ListActivity2::class.java)
        AppRun.settle { AppRun.visibleTexts(similar).contains("Lumen Retail") }
        assertTrue(AppRun.visibleTexts(similar).toString(), "Lumen Retail" in AppRun.visibleTexts(similar) && "Northwind Foods" !in AppRun.visibleTexts(similar))
    }

    @Test
    fun aCardToCustomerOpensTheFormOfANewCompanyAndSaysAStoredOneExists() {
        AppRun.startServer()
        val main = LoginScreen.openMain()
        fun scanCard(lines: String) {
            LoginScreen.tapWorkMenu(main, "Card to customer")
            // The lambda re-reads the latest dialog on each call, because the sheet appears only
            // after the menu tap is handled.
            val sheet = { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.window?.decorView }
            AppRun.settle { sheet()?.let { AppRun.withText(it, LanguagesHelper.sheetCamera) } != null }
            var camera = AppRun.withText(sheet()!!, LanguagesHelper.sheetCamera)!!
            // The label itself has no click listener, so the search climbs to the nearest ancestor
            // that does.
            while (!camera.hasOnClickListeners()) camera = camera.parent as View
            AppRun.tap(camera)
            photographCard(main, lines)
        }
        scanCard("name=Lin Hao\ncompany=Harbor Tech\ntelephone=057188001234")
        val form = shown(reach(main, FormActivity::class.java))
        assertEquals(listOf("Harbor Tech", "057188001234"), listOf("name", "phone").map { value(form, it) })

        scanCard("name=Kim Lee\ncompany=Lumen Retail")
        // For a company already stored, this menu entry shows a toast rather than opening any
        // screen.
        AppRun.settle { ShadowToast.getTextOfLatestToast() == LanguagesHelper.hintCustomerAlreadyExists }
        assertEquals(LanguagesHelper.hintCustomerAlreadyExists, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aScannedCodeOpensTheRecordsItNamesOrSaysNoneWasFound() {
        AppRun.startServer()
        val main = LoginScreen.openMain()
        fun scan(code: String) {
            LoginScreen.tapWorkMenu(main, "Scan a code")
            val capture = shadowOf(main).nextStartedActivityForResult
            // Scanning must open zxing's CaptureActivity, checked by its class name.
            assertEquals(com.google.zxing.activity.CaptureActivity::class.java.name, capture.intent.component?.className)
            // The scanned text comes back in the result extra named "result".
            shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("result", code))
        }
        // This code names no device, so the app only shows a toast.
        scan("DEV-0000")
        AppRun.settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(com.talvidor.crmv.helper.LanguagesHelper.hintNoResultWasQuerying, ShadowToast.getTextOfLatestToast())
        scan("DEV-7731")
        val devices = reach(main, ListActivity2::class.java)
        AppRun.settle { devices.findViewById<ListView>(R.id.list_view).adapter?.count ?: 0 > 0 }
        val texts = AppRun.visibleTexts(devices)
        assertTrue(texts.toString(), texts.contains("Chiller C2") && !texts.contains("Boiler B1"))
    }

    @Test
    fun dateToggleLinkageAreaRichTextDepartmentAndSiteAreFilledFromTheirEditorsAndStored() {
        val form = openAddForm()
        type(form, "Opportunity", "Pier Lighting")

        val closeDate = pickCloseDate(form)
        assertEquals(closeDate, value(form, "closeDate"))

        // Lost reason is visible before the toggle is set. Tapping row 0 of the Won editor hides
        // it, which shows the fields are linked.
        assertTrue(AppRun.visibleTexts(form).contains("Lost reason"))
        val toggle = editField(form, "Won")
        AppRun.tapRow(toggle.findViewById(R.id.list_view), 0)
        AppRun.returnResult(form, toggle)
        AppRun.settle(100)
        assertTrue(AppRun.visibleTexts(form).toString(), !AppRun.visibleTexts(form).contains("Lost reason"))

        fun pickArea(label: String, area: String) {
            val edit = editField(form, label)
            val areas = edit.findViewById<ListView>(R.id.list_view)
            // The row is found by comparing each adapter item with the area text, so the test does
            // not depend on the row order.
            AppRun.tapRow(areas, (0 until areas.adapter.count).first { areas.adapter.getItem(it) == area })
            AppRun.returnResult(form, edit)
        }
        pickArea("Province", "浙江")
        pickArea("City", "宁波")

        val notes = editField(form, "Notes")
        val frame = notes.findViewById<android.view.ViewGroup>(R.id.frame_layout)
        // The rich editor is found among the frame's children by type. Setting html replaces its
        // whole content.
        val editor = (0 until frame.childCount).map { frame.getChildAt(it) }.first { it is jp.wasabeef.richeditor.RichEditor } as jp.wasabeef.richeditor.RichEditor
        editor.html = "<p>Night <b>shift</b> lights</p>"
        tapRight(notes)
        AppRun.returnResult(form, notes)
        AppRun.settle(100)

        val depts = editField(form, "Department")
        val tree = depts.findViewById<ListView>(R.id.list_view)
        AppRun.settle { tree.adapter?.count ?: 0 > 0 }
        // Expanding the first node through its open icon grows the tree to 3 rows, and row 2 is
        // then picked.
        tree.getChildAt(0).findViewById<View>(R.id.open_image_view).performClick()
        AppRun.settle { tree.adapter.count == 3 }
        AppRun.tapRow(tree, 2)
        AppRun.returnResult(form, depts)
        AppRun.settle(100)
        assertTrue(AppRun.visibleTexts(form).toString(), AppRun.visibleTexts(form).contains("Sales West"))

        // The site's map picker starts at the device's fix.
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // The location permissions are granted and a last known GPS fix is set. The latitude and
        // longtitude checked at the end are those same numbers as text.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER,
            android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = 29.87; longitude = 121.55; time = System.currentTimeMillis() })
        val site = editField(form, "Site")
        AppRun.settle(500)
        tapRight(site)
        AppRun.returnResult(form, site)
        AppRun.settle(100)

        tapRight(form)
        AppRun.settle { form.isFinishing }
        val record = stored("Pier Lighting")
        assertEquals(listOf(closeDate, "true", "浙江", "宁波", "<p>Night <b>shift</b> lights</p>", "Sales West", "29.87", "121.55"),
            listOf("closeDate", "won", "province", "city", "notes", "dept", "latitude", "longtitude").map { record.optJSONObject(it)?.optString("name") ?: record.optString(it) })
    }
}

/** The record form's screens as a user steps through them; FormJobsTest and FormRowsJobsTest share them. */
internal object FormScreen {
    /** Logs in as alice of acme and opens the Work tab's list titled [menu]. */
    fun openList(menu: String): ListActivity2 {
        AppRun.startServer()
        val main = LoginScreen.openMain()
        LoginScreen.tapWorkMenu(main, menu)
        val list = AppRun.follow(main, ListActivity2::class.java)
        // The helper waits for the list's rows before returning, so callers can tap row 0 straight
        // away.
        AppRun.settle { list.findViewById<ListView>(R.id.list_view).adapter?.count ?: 0 > 0 }
        return list
    }

    /** Taps the list's operation menu entry titled [title]. */
    fun operate(list: ListActivity2, title: String) {
        // On a list, the title bar's right button opens the operations menu.
        tapRight(list)
        val operations = list.findViewById<ListView>(R.id.operation_list_view)
        AppRun.settle(100)
        // first throws if no operation has this title, which fails the test.
        val at = (0 until operations.adapter.count).first { (operations.adapter.getItem(it) as OperationView.OperationViewModel).title == title }
        operations.performItemClick(null, at, 0)
    }

    fun openAddForm(list: ListActivity2): FormActivity {
        operate(list, "Add")
        return shown(AppRun.follow(list, FormActivity::class.java))
    }

    fun shown(form: FormActivity): FormActivity {
        // The form's field list gets its adapter only once the form is ready. Every caller goes
        // through this wait before reading rows.
        AppRun.settle { form.findViewById<ListView>(R.id.list_view).adapter != null }
        return form
    }

    /** Follows [from] to the [type] it started, past the permission requests it made on the way. */
    fun <T : Activity> reach(from: Activity, type: Class<T>): T {
        // This waits up to 8000 ms until the head of the started-activity queue is for [type].
        AppRun.settle(8000) { shadowOf(from).peekNextStartedActivity()?.component?.className == type.name }
        // peekNextStartedActivity shows only the head of the queue. This loop discards intents for
        // other targets, such as permission screens, until the head is for [type] or the queue is
        // empty.
        while (shadowOf(from).peekNextStartedActivity()?.let { it.component?.className != type.name } == true) shadowOf(from).nextStartedActivity
        return AppRun.follow(from, type)
    }

    /** Taps the form's row labelled [label]. */
    fun tapField(form: FormActivity, label: String) {
        val list = form.findViewById<ListView>(R.id.list_view)
        // Rows are matched by field label. first throws if the form has no such row.
        val at = (0 until list.adapter.count).first { (list.adapter.getItem(it) as FormFieldViewModel).fieldModel.label == label }
        AppRun.tapRow(list, at)
    }

    fun editField(form: FormActivity, label: String): FieldEditActivity {
        tapField(form, label)
        // The editor is followed, then given time to load before the caller reads its views.
        return AppRun.follow(form, FieldEditActivity::class.java).also { AppRun.settle(300) }
    }

    /**
     * right_layout in the title view is the menu button on lists and the save or confirm button on
     * forms and editors.
     */
    fun tapRight(activity: Activity) =
        activity.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()

    /** Types [text] into a text or number field and saves it back to the form. */
    fun type(form: FormActivity, label: String, text: String) {
        val edit = editField(form, label)
        edit.findViewById<EditText>(R.id.content_edit_text).setText(text)
        tapRight(edit)
        AppRun.returnResult(form, edit)
        AppRun.settle(100)
    }
}

/** A card photo as the stand-in reads it: a grey PNG whose 8-pixel blocks, 40 a row, are the bits of the card's lines. */
internal fun cardPicture(lines: String): ByteArray {
    // A zero byte is appended as a terminator, so an empty string still encodes one byte.
    val bytes = lines.toByteArray() + 0
    // A width of 320 px gives 40 blocks of 8 px in each block row. That is 40 bits, or 5 bytes,
    // per block row.
    val width = 320
    // This gives the number of block rows needed, rounded up, times 8 px. For example, 4 bytes
    // give (4+4)/5 = 1 block row, 8 px high, and 6 bytes give 2 block rows, 16 px high.
    val height = (bytes.size + 4) / 5 * 8
    val pixels = ByteArrayOutputStream()
    DeflaterOutputStream(pixels).use { out ->
        for (y in 0 until height) {
            // Each PNG scanline starts with filter type 0 (none), so the raw grey values follow
            // unchanged.
            out.write(0)
            for (x in 0 until width) {
                // The bit index is the block row (y/8) times 40 plus the block column (x/8). For
                // example, pixel (17, 9) is block row 1, column 2, which is bit 42: byte 5, third
                // bit from the top.
                val bit = y / 8 * 40 + x / 8
                // Bits past the end of the data read as 0, so the trailing blocks come out white.
                val byte = bytes.getOrElse(bit / 8) { 0 }.toInt()
                // Bits are read most significant first. A set bit paints black (0) and a clear bit
                // paints white (255).
                out.write(if (byte shr (7 - bit % 8) and 1 == 1) 0 else 255)
            }
        }
    }
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    // A PNG chunk is a 4-byte length, the type, the body, then a CRC32 over the type and body
    // together.
    fun chunk(type: String, body: ByteArray) {
        data.writeInt(body.size)
        val typed = type.toByteArray() + body
        data.write(typed)
        // CRC32.value is a Long. toInt keeps its low 32 bits, which writeInt emits big-endian, as
        // PNG expects.
        data.writeInt(CRC32().also { it.update(typed) }.value.toInt())
    }
    // These are the eight PNG signature bytes that every PNG file starts with.
    data.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
    // The 13-byte header holds width and height, then bit depth 8, colour type 0 (greyscale), and
    // compression, filter and interlace all set to 0.
    chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(0).put(0).put(0).put(0).array())
    // DeflaterOutputStream writes zlib format, which IDAT requires. use has already closed it, so
    // the compressed data is complete.
    chunk("IDAT", pixels.toByteArray())
    // IEND has an empty body and ends the image.
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
