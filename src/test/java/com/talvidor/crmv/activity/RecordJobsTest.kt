/*
 * Runs the record jobs on customers and opportunities against a test server started inside each
 * test. `openCustomers` logs in through `LoginScreen`, optionally inserts customers with
 * `AppRun.call`, taps the Work menu, follows to `ListActivity2`, and settles until the list has
 * rows. `openAddForm` reaches `FormActivity` through the title bar's operation menu, and `submit`
 * presses the form's right button. The tests check what the list and detail screens show, the
 * toasts the app raises, and, through `getRecordUrl` totals, what the server stored.
 */
package com.talvidor.crmv.activity

import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.talvidor.crmv.AppRun
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.views.OperationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The record jobs: a module's list from the Work tab, a record's detail, a new record through the form. */
@RunWith(RobolectricTestRunner::class)
class RecordJobsTest {
    /**
     * JUnit runs this after every test in the class, including failed ones.
     */
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    /** Logs in as alice of acme ([more] customers added to the seed's three) and taps the Work tab's "Customers" menu. */
    private fun openCustomers(more: Int = 0): ListActivity2 {
        // The server is started inside the helper rather than in a `@Before`, because
        // `aRecordsSiteWithQuotesInItsTextIsShownOnTheRecord` starts it itself before its own
        // login.
        AppRun.startServer()
        val main = LoginScreen.openMain()
        // Inserts go through the server before the list is opened, so its first request already
        // sees them. For `more = 0` the range `1..0` is empty; for `i = 9` the phone is
        // `"13800000009"`.
        for (i in 1..more) AppRun.call(UrlHelper.insertRecordUrl("customer"), mapOf("name" to "Added $i", "phone" to "1380000000$i"))
        LoginScreen.tapWorkMenu(main, "Customers")
        val list = AppRun.follow(main, ListActivity2::class.java)
        // Elvis binds tighter than `>`, so this reads `(count ?: 0) > 0`: a list with no adapter
        // yet counts as empty.
        AppRun.settle { listView(list).adapter?.count ?: 0 > 0 }
        return list
    }

    /**
     * The visible texts of the list screen, which the tests search for record names.
     */
    private fun rows(list: ListActivity2): List<String> = AppRun.visibleTexts(list)

    private fun listView(list: ListActivity2) = list.findViewById<ListView>(R.id.list_view)

    @Test
    fun theWorkMenuOpensTheModulesListOfTheCompanysRecordsPageByPage() {
        // Nine added plus the seed's three gives 12 customers. The first page holds only 10 of
        // them: the newest added one is shown and a seed record is not.
        val list = openCustomers(more = 9)
        val texts = rows(list)
        assertTrue(texts.toString(), texts.contains("Added 9") && !texts.contains("Northwind Foods"))
        assertEquals(10, listView(list).adapter.count)
        // Pulling up asks for the next page; the adapter grows from 10 to all 12.
        AppRun.pullUp(list)
        AppRun.settle { listView(list).adapter.count > 10 }
        assertEquals(12, listView(list).adapter.count)
        // Scrolling to position 11, the last row, lays out the rows the first screen did not show,
        // so `visibleTexts` can see them.
        listView(list).setSelection(11)
        AppRun.settle(100)
        val all = rows(list)
        // The seed record now appears, while the other name must not appear in any page.
        assertTrue(all.toString(), all.contains("Northwind Foods") && !all.contains("Cedar Clinics"))
    }

    @Test
    fun aTappedRowOpensTheRecordWithItsFields() {
        val list = openCustomers()
        // Row 0 is the first customer in the list order; its detail shows both the field labels
        // and their values.
        AppRun.tapRow(listView(list), 0)
        val show = AppRun.follow(list, ShowRecordActivity::class.java)
        AppRun.settle { AppRun.visibleTexts(show).contains("Lumen Retail") }
        val texts = AppRun.visibleTexts(show)
        assertTrue(texts.toString(), texts.containsAll(listOf("Lumen Retail", "13900000003", "Customer name", "Phone")))
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h2000dp")
    fun aRecordsSiteWithQuotesInItsTextIsShownOnTheRecord() {
        AppRun.startServer()
        val main = LoginScreen.openMain()
        // The location contains embedded double quotes, and the coordinates are sent as numbers
        // under the keys `latitude` and `longtitude` as written.
        AppRun.call(UrlHelper.insertRecordUrl("opportunity"), mapOf("name" to "Harbour Lease", "location" to "Gate \"B\"", "latitude" to 29.87, "longtitude" to 121.55))
        LoginScreen.tapWorkMenu(main, "Opportunities")
        val list = AppRun.follow(main, ListActivity2::class.java)
        AppRun.settle { AppRun.visibleTexts(list).contains("Harbour Lease") }
        AppRun.tapRowWithText(listView(list), "Harbour Lease")
        val show = AppRun.follow(list, ShowRecordActivity::class.java)
        // First settles for the "Site" label, then gives the value a further 300 before reading
        // the texts.
        AppRun.settle { AppRun.visibleTexts(show).contains("Site") }
        AppRun.settle(300)
        val texts = AppRun.visibleTexts(show)
        assertTrue(texts.toString(), texts.containsAll(listOf("Harbour Lease", "Site", "Gate \"B\"")))
    }

    /** Opens the add form from the list's operation menu. */
    private fun openAddForm(list: ListActivity2): FormActivity {
        // The title bar's right button opens the list's operation menu, whose items are
        // `OperationViewModel`s matched by title.
        list.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        val operations = list.findViewById<ListView>(R.id.operation_list_view)
        AppRun.settle(100)
        val add = (0 until operations.adapter.count).first { (operations.adapter.getItem(it) as OperationView.OperationViewModel).title == "Add" }
        operations.performItemClick(null, add, 0)
        val form = AppRun.follow(list, FormActivity::class.java)
        // The form's field list only gets an adapter once its fields are loaded, so taps before
        // that would find no rows.
        AppRun.settle { form.findViewById<ListView>(R.id.list_view).adapter != null }
        return form
    }

    private fun submit(form: FormActivity) =
        form.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()

    @Test
    fun theAddFormStoresTheNewRecordAndTheListShowsIt() {
        val list = openCustomers()
        val form = openAddForm(list)
        // Row 0 is the first form field; tapping it opens `FieldEditActivity` for its value.
        AppRun.tapRow(form.findViewById(R.id.list_view), 0)
        val edit = AppRun.follow(form, FieldEditActivity::class.java)
        edit.findViewById<EditText>(R.id.content_edit_text).setText("Willow Bakery")
        edit.findViewById<View>(R.id.title_view).findViewById<View>(R.id.right_layout).performClick()
        // `returnResult` hands the edit screen's result back to the form, so the typed name
        // reaches the form before it is submitted.
        AppRun.returnResult(form, edit)
        submit(form)
        // Settles until the form finishes, which it does after a successful submit; the toast then
        // carries the success message.
        AppRun.settle { form.isFinishing }
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        // Passing the form's result to the list makes the list reload, which is how the new name
        // appears there.
        AppRun.returnResult(list, form)
        AppRun.settle { AppRun.visibleTexts(list).contains("Willow Bakery") }
        assertTrue(AppRun.visibleTexts(list).contains("Willow Bakery"))

        // The server holds exactly one customer with this name, so the submit stored it once.
        assertEquals(1, AppRun.call(UrlHelper.getRecordUrl("customer"), mapOf("name" to "Willow Bakery")).getInt("total"))
    }

    @Test
    fun aRequiredFieldLeftEmptyIsRefusedWithTheFormsMessage() {
        val list = openCustomers()
        val form = openAddForm(list)
        // Submitting without filling anything refuses on the first required field. The toast is
        // that field's label followed by the app's required-field suffix.
        submit(form)
        AppRun.settle(300)
        assertEquals("Customer name是必填项", ShadowToast.getTextOfLatestToast())
        assertTrue(!form.isFinishing)
    }

    @Test
    fun aDictionarySelectFieldOffersTheDictionarysOptionsAndShowsThePickedText() {
        val form = openAddForm(openCustomers())
        // Row 1 of the form is the dictionary-backed select field; its edit screen lists the
        // dictionary's three options.
        AppRun.tapRow(form.findViewById(R.id.list_view), 1)
        val edit = AppRun.follow(form, FieldEditActivity::class.java)
        AppRun.settle(100)
        val options = edit.findViewById<ListView>(R.id.list_view)
        assertEquals(3, options.adapter.count)
        // Picking the option at position 2 and returning the result puts that option's display
        // text into the form.
        AppRun.tapRow(options, 2)
        AppRun.returnResult(form, edit)
        AppRun.settle(100)
        assertTrue(AppRun.visibleTexts(form).toString(), AppRun.visibleTexts(form).contains("Prospect"))
    }
}
