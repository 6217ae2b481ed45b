/*
 * Drives custom views inside a plain Robolectric Activity. It covers the audit question reply
 * form, inline editing in both form field views, number formatting of a field model, and the
 * colour bars of a list row. Each view is attached as the activity's content, and clicks and text
 * are fed in through view ids.
 */
package com.talvidor.crmv.views

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.viewModels.ListListItemModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun auditQuestionIsSentOnlyWithAnAnswer() {
        val view = GGAuditTaskQuestionView(activity)
        activity.setContentView(view)
        var sent: Map<String, Any>? = null
        view.bindSubmitQuestionAudit { para, _ -> sent = para }
        view.setQuestionStr("Why late?")
        // With no answer typed, submitting only shows a toast, and the callback is never called.
        view.findViewById<Button>(R.id.summit_btn).performClick()
        assertEquals("请填写回复内容", ShadowToast.getTextOfLatestToast())
        assertNull(sent)
        view.findViewById<EditText>(R.id.opinion_answer_text).setText("Traffic")
        view.findViewById<Button>(R.id.summit_btn).performClick()
        // The callback receives the question under inquiryComment and the typed answer under
        // answerComment.
        assertEquals("Why late?", sent!!["inquiryComment"].toString())
        assertEquals("Traffic", sent!!["answerComment"].toString())
    }

    @Test
    fun inlineEditOfAFormFieldReportsTheNewValueOnce() {
        val view = FormFieldViewNew(activity)
        activity.setContentView(view)
        val values = mutableListOf<String>()
        view.bindCompleteEditing { values.add(it) }
        // The callback is bound before the model is set, so the edit started below can report to
        // it.
        view.model = FormFieldViewModel(FieldModel("""{"name":"title","label":"Title","xtype":"textfield"}""".toJSONObject()), false, 0)
        // Clicking the title text starts the quick edit, which is what creates quickEditText.
        view.findViewById<TextView>(R.id.title_text_view).performClick()
        view.quickEditText!!.setText("New title")
        view.quickEditEndEdit()
        // Ending the edit a second time must not report the value again.
        view.quickEditEndEdit()
        assertEquals(listOf("New title"), values)
        assertEquals("New title", view.model!!.value.toString())
    }

    @Test
    fun aNumberFieldQuickEditsWithANumberKeyboardAndMayEndAtOnce() {
        val view = FormFieldView(activity)
        activity.setContentView(view)
        view.setModel(FormFieldViewModel(FieldModel("""{"name":"qty","label":"Qty","xtype":"numberfield"}""".toJSONObject()), false, 0))
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // The default handler is process-wide. It collects exceptions from any thread until the
        // finally block puts the old handler back.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            view.clickEvent()
            // The quick editor is the first child of content_layout.
            val editor = view.findViewById<android.view.ViewGroup>(R.id.content_layout).getChildAt(0) as EditText
            // Masking with TYPE_MASK_CLASS isolates the class bits from any variation flags.
            assertEquals(InputType.TYPE_CLASS_NUMBER, editor.inputType and InputType.TYPE_MASK_CLASS)
            view.quickEditEndEdit()
            // Ending right after starting is the case under test. The 600 ms wait gives delayed
            // work time to run and fail.
            Thread.sleep(600)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun aFormattedNumberFieldShowsZero() {
        // For a number field, dateFormat carries the number pattern #,##0.
        val field = FormFieldViewModel(FieldModel("""{"name":"qty","label":"Qty","xtype":"numberfield","dateFormat":"#,##0"}""".toJSONObject()), false, 0)
        field.setFieldValue(0)
        // A value of 0 is shown as "0" and not left blank.
        assertEquals("0", field.showString)
    }

    @Test
    fun listRowPaintsItsColourBars() {
        val view = ListListStandardItemView(activity)
        view.setModel(ListListItemModel("customer", emptyList(), JSONObject()).apply { rowColor = Color.RED })
        // Both bars take the model's rowColor as a ColorDrawable.
        assertEquals(Color.RED, (view.findViewById<android.view.View>(R.id.left_color1_view).background as ColorDrawable).color)
        assertEquals(Color.RED, (view.findViewById<android.view.View>(R.id.left_color2_view).background as ColorDrawable).color)
    }
}
