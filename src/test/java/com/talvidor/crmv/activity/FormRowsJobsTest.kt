/*
 * Drives the sales order form under Robolectric: it opens the list and an add form through
 * FormScreen, picks products into the Items field, edits and deletes detail rows, and submits or
 * temp saves through the submit button's sheet. After each step the tests wait on the live total
 * in realTimeFormValues, then read the stored order and its detail rows back through AppRun.call
 * on the record URL. The @Before step empties the bus's subscriber maps, so only forms opened in
 * the current test receive events.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.view.View
import android.widget.ListView
import com.talvidor.crmv.AppRun
import com.talvidor.crmv.activity.FormScreen.editField
import com.talvidor.crmv.activity.FormScreen.reach
import com.talvidor.crmv.activity.FormScreen.shown
import com.talvidor.crmv.activity.FormScreen.tapRight
import com.talvidor.crmv.activity.FormScreen.type
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The sales order form: detail rows, their formulas and the order's total, temp save, EventBus values. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class FormRowsJobsTest {

    /** EventBus is one static bus: forms of earlier tests, never destroyed here, would still get this test's events. */
    @Before
    fun forgetSubscribers() {
        // Reaches the bus's private maps by reflection, so if the library renames either field,
        // getDeclaredField throws NoSuchFieldException and every test in the class fails in setup.
        for (name in listOf("subscriptionsByEventType", "typesBySubscriber")) {
            (EventBus::class.java.getDeclaredField(name).apply { isAccessible = true }.get(EventBus.getDefault()) as MutableMap<*, *>).clear()
        }
    }

    private fun openList(): ListActivity2 = FormScreen.openList("Sales orders")

    private fun openAddForm(list: ListActivity2): FormActivity = FormScreen.openAddForm(list)

    /** Picks the product in the [row]-th row of the product list as a new detail row. */
    private fun addRow(items: FieldEditActivity, row: Int) {
        items.findViewById<View>(R.id.add_layout).performClick()
        val products = reach(items, ListActivity2::class.java)
        // The elvis binds tighter than the comparison, so a list with no adapter yet counts as 0
        // rows; waiting for more than one row lets callers pick row 0 or row 1.
        AppRun.settle { products.findViewById<ListView>(R.id.list_view).adapter?.count ?: 0 > 1 }
        AppRun.tapRow(products.findViewById(R.id.list_view), row)
        AppRun.returnResult(items, products)
    }

    /** Taps the action titled [title] on the sheet the form's submit button shows. */
    private fun sheet(form: FormActivity, title: String) {
        tapRight(form)
        // Both lookups are asserted non-null, so a sheet without the requested title fails with a
        // NullPointerException instead of silently doing nothing.
        AppRun.withText(ShadowDialog.getLatestDialog().window!!.decorView, title)!!.performClick()
        AppRun.settle { form.isFinishing }
    }

    private fun total(form: FormActivity) = form.realTimeFormValues.optString("total").toDoubleOrNull()

    private fun stored(moduleId: String, parameters: Map<String, Any>) =
        AppRun.call(UrlHelper.getRecordUrl(moduleId), parameters).getJSONArray("data")

    @Test
    fun detailRowsAreAddedEditedAndDeletedWithTheirFormulasAndTheOrderTotal() {
        val list = openList()
        val form = openAddForm(list)
        type(form, "Order", "Dock Supplies")
        type(form, "Channel", "retail")
        val items = editField(form, "Items")
        // Steel Pallet: retail price 32 (list price 40) x 1 x retail discount 0.5; sold before: 3 + 4 in stored rows.
        addRow(items, 0)
        // First row: 32 × 1 × 0.5 = 16.0.
        AppRun.settle { total(form) == 16.0 }
        assertEquals(16.0, total(form))
        addRow(items, 1)
        // 23.5 − 16.0 means the second product's row adds 7.5.
        AppRun.settle { total(form) == 23.5 }
        assertEquals(23.5, total(form))

        AppRun.tapRow(items.findViewById(R.id.list_view), 0)
        // Peeking reads the intent the row tap started without taking it off the queue, so it
        // shows what the parent form passes into the row form: here the current order total of
        // 23.5.
        val superValues = JSONObject(shadowOf(items).peekNextStartedActivity().getStringExtra("ENTER_SUPER_FORM_VALUES")!!)
        assertEquals(23.5, superValues.getDouble("total"), 0.0)
        val row = shown(AppRun.follow(items, FormActivity::class.java))
        assertEquals("Steel Pallet", row.realTimeFormValues.optString("productName"))
        type(row, "Quantity", "4")
        tapRight(row)
        AppRun.returnResult(items, row)
        // With quantity 4 the first row becomes 32 × 4 × 0.5 = 64.0, and the order total becomes
        // 64.0 + 7.5 = 71.5.
        AppRun.settle { total(form) == 71.5 }
        assertEquals(71.5, total(form))

        // tapRight on the items screen, then selecting row 1 and confirming in the batch operation
        // view, deletes the second row, so the total drops to 71.5 − 7.5 = 64.0.
        tapRight(items)
        AppRun.tapRow(items.findViewById(R.id.list_view), 1)
        items.findViewById<View>(R.id.batch_operation_view).findViewById<View>(R.id.confirm_text_view).performClick()
        AppRun.settle { total(form) == 64.0 }
        assertEquals(64.0, total(form))
        items.onBackPressed()
        // Going back from the items screen hands its result to the order form; only then is the
        // form submitted.
        AppRun.returnResult(form, items)

        sheet(form, LanguagesHelper.operationSubmit)
        AppRun.returnResult(list, form)
        AppRun.settle { AppRun.visibleTexts(list).contains("Dock Supplies") }
        val order = stored("sales_order", mapOf("name" to "Dock Supplies")).getJSONObject(0)
        // auditState 0 is the value stored after a submit; a temp save stores 10 instead, as the
        // second test shows.
        assertEquals(listOf(64.0, 0.0), listOf(order.getDouble("total"), order.getDouble("auditState")))
        // isPaging false asks for all detail rows of this order, so the count of 1 also proves
        // that the deleted row was not stored.
        val rows = stored("sales_order_detail", mapOf("object_id" to order.getString("id"), "isPaging" to false))
        assertEquals(1, rows.length())
        val saved = rows.getJSONObject(0)
        // Each saved row field is checked: price 32, qty 4, amount 32 × 4 × 0.5 = 64, and sold 3 +
        // 4 = 7.
        assertEquals(listOf(32.0, 4.0, 64.0, 7.0), listOf("price", "qty", "amount", "sold").map { saved.getDouble(it) })
    }

    @Test
    fun aTempSavedOrderIsADraftThatReopensWithItsValuesAndIsThenSubmitted() {
        val list = openList()
        val form = openAddForm(list)
        type(form, "Order", "Half-done Order")
        type(form, "Channel", "wholesale")
        sheet(form, LanguagesHelper.sheetTempSave)
        AppRun.returnResult(list, form)
        // Temp save stores auditState 10, unlike the 0 that a submit stores.
        assertEquals(10, stored("sales_order", mapOf("name" to "Half-done Order")).getJSONObject(0).getInt("auditState"))

        AppRun.settle { AppRun.visibleTexts(list).contains("Half-done Order") }
        AppRun.tapRow(list.findViewById(R.id.list_view), 0)
        val show = reach(list, ShowRecordActivity::class.java)
        AppRun.settle { AppRun.visibleTexts(show).contains("Half-done Order") }
        AppRun.tap(show.findViewById<View>(R.id.header_view).findViewById(R.id.menu_layout))
        // Gives the header menu time to show before its "Edit" entry is searched for.
        AppRun.settle(100)
        AppRun.withText(show.window.decorView, "Edit")!!.performClick()
        val draft = shown(reach(show, FormActivity::class.java))
        // The reopened form must carry both values typed before the temp save.
        assertEquals(listOf("Half-done Order", "wholesale"), listOf("name", "channel").map { draft.realTimeFormValues.optString(it) })
        sheet(draft, LanguagesHelper.operationSubmit)
        assertEquals(0, stored("sales_order", mapOf("name" to "Half-done Order")).getJSONObject(0).getInt("auditState"))
    }

    @Test
    fun withoutAChannelTheDiscountIsNotFoundAndTheRowCountsNothing() {
        val form = openAddForm(openList())
        val items = editField(form, "Items")
        addRow(items, 0)
        // With no channel, the formula still writes a total, so the wait ends on any number rather
        // than on a specific value.
        AppRun.settle { total(form) != null }
        // Without a channel, the coefficient lookup fails, the form shows this toast, and the row
        // contributes 0.0 to the total.
        assertEquals("公式计算拉取系数失败！", ShadowToast.getTextOfLatestToast())
        assertEquals(0.0, total(form))
    }
}
