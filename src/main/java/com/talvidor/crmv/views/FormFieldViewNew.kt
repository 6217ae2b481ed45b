/*
 * Renders one form field from a FormFieldViewModel: a title, a required mark, the value text and
 * icons for clear, call, navigation and batch-empty. Assigning `model` drives all visibility and
 * colours through its setter and showString. A tap on the title, the value or the right icon
 * either opens the inline EditText through showQuickEditText or hands off to the navigation
 * callback. The edit ends on focus loss or through quickEditEndEdit, which writes the text back
 * into the model and reports it through the completion callback. Callers register callbacks with
 * the bind methods, and any callback that is still unbound is skipped.
 */
package com.talvidor.crmv.views

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.util.KeyboardUtils
import com.talvidor.crmv.viewModels.FormFieldViewModel

class FormFieldViewNew : RelativeLayout {

    private var titleTextView: TextView? = null
    private var requiredMarkTextView: TextView? = null
    private var clearImageView: ImageView? = null
    private var emptyTextView: TextView? = null
    private var callImageView: ImageView? = null
    var showImageContentView: RelativeLayout? = null
    var showContentView: TextView? = null
    var nav_btn: Button? = null
    var quickEditText: EditText? = null
    private var bottomSplitLineView: View? = null
    private var contentLayout: RelativeLayout? = null

    private var updateModelData: ((newValue: String, model: FormFieldViewModel) -> Unit)? = null

    private var completeEditingHandler: ((value: String) -> Unit)? = null

    private var clickHandle: (() -> Unit)? = null

    private var clickNavHandle: (() -> Unit)? = null

    /**
     * Non-null only while the inline editor is active, and then it holds model.index. Both ways of
     * ending an edit check it and clear it, so the first one to run sends the completion callback
     * and the other skips it.
     */
    var quickEditIndex: Int? = null

    private var clearHandle: ((model: FormFieldViewModel) -> Unit)? = null

    private var callHandle: (() -> Unit)? = null

    private var rightImageView: ImageView? = null

    private var clickTitleHandler: (() -> Unit)? = null

    private var oldVOver: (() -> Unit)? = null

    private var popupWindow: PopupWindow? = null

    /**
     * Setting a model re-renders the whole view, and the setter needs a non-null value. The
     * required mark shows when the field is required or is made required by a condition. The right
     * arrow shows only for an editable field with no mask JSON.
     */
    var model: FormFieldViewModel? = null
            set(value) {
                field = value
                value!!.let {
                    requiredMarkTextView?.visibility =
                            when (it.fieldModel.required || it.isRequiredOfRequiredCondition) {
                                true -> View.VISIBLE
                                false -> View.GONE
                            }
                    rightImageView?.visibility = when (it.readOnly == false && it.maskFieldJSON == null) {
                        true -> View.VISIBLE
                        false -> View.GONE
                    }
                    titleTextView?.text = it.title
                    // Title colour is picked in this order: external link, then read-only, then
                    // the normal input colour. The external-link branch also replaces the title
                    // tap listener from initLayout, so the title then calls clickTitleHandler
                    // instead of the edit-or-navigate routing.
                    when {
                        it.fieldModel.isExternalLinks -> {
                            titleTextView?.setTextColor(resources.getColor(R.color.operation_title_color))
                            titleTextView?.setOnClickListener(object : OnClickListener {
                                override fun onClick(p0: View?) {
                                    clickTitleHandler?.invoke()
                                }
                            })
                        }
                        it.readOnly -> {
                            titleTextView?.setTextColor(resources.getColor(R.color.form_field_title_text_color))
                        }
                        else -> {
                            titleTextView?.setTextColor(resources.getColor(R.color.field_input_title))
                        }
                    }
                    bottomSplitLineView?.visibility = when (it.hideSplitLine) {
                        true -> View.GONE
                        false -> View.VISIBLE
                    }
                    showString(it)
                }
            }

    constructor(context: Context) : super(context) {
        initLayout(context)
        initPopupWindow()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
        initPopupWindow()
    }

    /**
     * Builds the copy popup once for each view. The copy action reads showContentView's text when
     * it is clicked, so it copies whatever value is on screen at that moment.
     */
    private fun initPopupWindow() {
        val inflater = LayoutInflater.from(context)
        val popView = inflater.inflate(R.layout.custom_copy_popup_view, null, false)
        popView.findViewById<View>(R.id.copy_text_view)
                .let {
                    if (it is TextView?) {
                        it?.setOnClickListener(object : OnClickListener {
                            override fun onClick(p0: View?) {
                                val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                                manager?.primaryClip = ClipData.newPlainText(null, showContentView?.text)
                                popupWindow?.dismiss()
                            }
                        })
                    }
                }
        // The fourth argument makes the popup focusable. With isOutsideTouchable and a background
        // drawable set, a touch outside it dismisses it.
        popupWindow = PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popupWindow?.isTouchable = true
        popupWindow?.isOutsideTouchable = true
        popupWindow?.setBackgroundDrawable(BitmapDrawable())
        // Dismissing the popup clears the blue highlight that the long-press handler puts on the
        // value.
        popupWindow?.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                showContentView?.setBackgroundColor(Color.TRANSPARENT)
            }
        })
    }

    // Fields that cannot be edited inline fall back to the navigation handler.
    fun blockgg(){
        // Does nothing until bindNavClick has supplied a handler.
        this.clickNavHandle?.invoke()
    }

    /**
     * Inflates with this view as the root, so the child views attach directly to this layout.
     */
    private fun initLayout(context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.form_field_view_new, this)
        requiredMarkTextView = view.findViewById<View>(R.id.required_mark_text_view) as? TextView
        titleTextView = (view.findViewById<View>(R.id.title_text_view) as? TextView)
        // The title, the right icon and the value text share this routing. A text or number field
        // with isPushVc set navigates. An editable text or number field opens the inline editor,
        // and a read-only one does nothing. Every other field type navigates. For example,
        // NUMBER_FIELD with isPushVc false and readOnly false opens the editor with a numeric
        // keyboard.
        titleTextView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                // A white background removes any highlight left by a long press.
                if (showContentView != null) {
                    showContentView!!.setBackgroundColor(Color.rgb(255, 255, 255))
                }
                if (model?.fieldModel?.xtype === FieldModel.FieldType.TEXT_FIELD || model?.fieldModel?.xtype === FieldModel.FieldType.NUMBER_FIELD) {
                    if (model?.fieldModel?.isPushVc!!) {
                        blockgg()
                    } else {
                        if (model != null && !model!!.readOnly) {
                            quickEditIndex = model!!.index
                            showQuickEditText()
                        }
                    }
                }else{
                    blockgg()
                }
            }
        })

        contentLayout = view.findViewById<View>(R.id.content_layout) as? RelativeLayout
        showImageContentView = view.findViewById<View>(R.id.content_layout_image) as? RelativeLayout
        nav_btn = view.findViewById<View>(R.id.title_Nav_btn) as Button
        // Calls the same handler as blockgg. showString makes this button visible only for
        // non-empty read-only location values.
        nav_btn!!.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                if (clickNavHandle != null) {
                    clickNavHandle!!.invoke()
                }
            }
        })
        clearImageView = view.findViewById<View>(R.id.clear_image_view) as? ImageView
        emptyTextView = view.findViewById<View>(R.id.batch_empty_text_view) as? TextView
        callImageView = view.findViewById<View>(R.id.call_image_view) as? ImageView
        rightImageView = (view.findViewById<View>(R.id.right_image_view) as? ImageView)
        rightImageView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                if (showContentView != null) {
                    showContentView!!.setBackgroundColor(Color.rgb(255, 255, 255))
                }
                if (model?.fieldModel?.xtype === FieldModel.FieldType.TEXT_FIELD || model?.fieldModel?.xtype === FieldModel.FieldType.NUMBER_FIELD) {
                    if (model?.fieldModel?.isPushVc!!) {
                        blockgg()
                    } else {
                        if (model != null && !model!!.readOnly) {
                            quickEditIndex = model!!.index
                            showQuickEditText()
                        }
                    }
                }else{
                    blockgg()
                }
            }
        })
        bottomSplitLineView = view.findViewById<View>(R.id.bottom_split_line_view)
        // The inline editor sits inside contentLayout next to showContentView, and
        // showQuickEditText and quickEditEndEdit switch between the two. Assigning this array
        // replaces any filters declared in the layout.
        quickEditText = contentLayout?.findViewById<View>(R.id.ggsimidas) as EditText
        quickEditText!!.filters = arrayOf<InputFilter>(EmojiInputFilter())
        // Losing focus commits the text to the display view and to the model. The completion
        // callback runs only if an edit was marked active. This path does not swap the editor back
        // for the display view; quickEditEndEdit does that. Gaining focus marks the edit active
        // again.
        quickEditText!!.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    // The string concatenation turns the Editable into a plain String snapshot.
                    val newValue = "" + quickEditText?.text
                    showContentView?.setText(newValue)
                    model?.setFieldValue(newValue)
                    if (quickEditIndex != null) completeEditingHandler?.invoke(newValue)
                    quickEditIndex = null
                } else {
                    quickEditIndex = model?.index
                }
            }
        }
        showContentView = (contentLayout?.findViewById<View>(R.id.showContentView) as TextView)
        // Acts only on read-only fields: it shows the copy popup below the value and highlights it
        // light blue. Returning true consumes the press so no click follows it. Editable fields
        // return false and get normal handling.
        showContentView?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                return if (model!=null&&model!!.readOnly) {
                    popupWindow?.showAsDropDown(v)
                    if (showContentView != null) {
                        showContentView!!.setBackgroundColor(Color.rgb(171, 210, 254))
                    }
                    true
                } else {
                    false
                }
            }
        })
        showContentView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (showContentView != null) {
                    showContentView!!.setBackgroundColor(Color.rgb(255, 255, 255))
                }
                if (model?.fieldModel?.xtype === FieldModel.FieldType.TEXT_FIELD || model?.fieldModel?.xtype === FieldModel.FieldType.NUMBER_FIELD) {
                    if (model?.fieldModel?.isPushVc!!) {
                        blockgg()
                    } else {
                        if (model != null && !model!!.readOnly) {
                            quickEditIndex = model!!.index
                            showQuickEditText()
                        }
                    }
                }else{
                    blockgg()
                }
            }

        })
        clearImageView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                val model = this@FormFieldViewNew.model
                if (model!=null) {
                    // When the account's isDeleteAlert flag is set, a confirmation dialog comes
                    // first and only the positive button clears. Either way the value is set to
                    // null and then clearHandle receives the model. This method does not refresh
                    // the display itself.
                    if (LoginHelper.accountModel.isDeleteAlert) {
                        val builder = AlertDialog.Builder(context)
                        builder.setTitle("提示")
                        builder.setMessage("您确定要删除" + model.fieldModel.label + "里面的内容吗？")
                        builder.setPositiveButton("确认",
                                DialogInterface.OnClickListener { dialog, which ->
                                    model.setFieldValue(null)
                                    if (clearHandle != null) {
                                        clearHandle!!.invoke(model)
                                    }
                                })
                        builder.setNegativeButton("取消",
                                DialogInterface.OnClickListener { dialog, which -> })
                        val dlg = builder.create()
                        if (!dlg.isShowing) {
                            dlg.show()
                        }
                    } else {
                        model.setFieldValue(null)
                        if (clearHandle != null) {
                            clearHandle!!.invoke(model)
                        }
                    }
                }

            }
        })
        emptyTextView?.text =LanguagesHelper.uiFormSetEmpty
        // Toggles the batch-empty state, and turning it on also nulls the value. Example: a first
        // tap sets isBatchEmpty true and the value to null. A second tap sets it false and leaves
        // the value null. clearHandle is called on both taps.
        emptyTextView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                if (model!=null) {
                    model!!.isBatchEmpty=!model!!.isBatchEmpty
                    if (model!!.isBatchEmpty) {
                        model!!.setFieldValue(null)
                    }
                    if (clearHandle!=null) {
                        clearHandle!!.invoke(model!!)
                    }
                }
            }
        })
        // showString shows this icon only for read-only phone or fixed-phone fields with no mask.
        callImageView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                if (callHandle!=null)
                    callHandle!!.invoke()
            }
        })
    }

    /**
     * Hides the display text and shows the editor, preloaded with model.value as a string or with
     * an empty string. requestFocus fires the focus listener, which marks the edit active again.
     */
    private fun showQuickEditText() {
        quickEditIndex = model?.index
        showContentView?.visibility = View.GONE
        quickEditText?.visibility = View.VISIBLE
        val text = model?.value?.toString() ?: ""
        quickEditText?.setText(text)
        quickEditText?.isFocusable = true
        quickEditText?.isFocusableInTouchMode = true
        quickEditText?.requestFocus()
        // NUMBER_FIELD gets a keyboard that allows decimals and a sign, and other fields get
        // multi-line text. The cursor is then placed after the last character.
        quickEditText?.inputType =
                if (model?.fieldModel?.xtype == FieldModel.FieldType.NUMBER_FIELD)
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                else
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        quickEditText?.setSelection(text.length)
        val imm = quickEditText?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard request is posted 100 ms later, so it runs after the focus request has been
        // handled.
        quickEditText?.postDelayed(object : Runnable {
            override fun run() {
                imm.showSoftInput(quickEditText, 0)
            }
        }, 100)
    }

    // Rejects input containing surrogate (emoji) or other symbol characters.
    inner class EmojiInputFilter : InputFilter {
        /**
         * Checks the Character type of each char in source from start to end. One surrogate half
         * or OTHER_SYMBOL rejects the whole inserted chunk: it shows a message and returns an
         * empty string. Example: pasting "ab" followed by an emoji, which is a surrogate pair,
         * drops the whole paste, "ab" included. Otherwise the source is returned and the input is
         * accepted unchanged.
         */
        override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence {
            var i = start
            while (i < end) {
                if (source != null) {
                    val type = Character.getType(source.get(i))
                    if (type == Character.SURROGATE.toInt() || type == Character.OTHER_SYMBOL.toInt()) {
                        Global.showMessage("不能输入表情")
                        return ""
                    }
                }
                i++
            }
            return source ?: ""
        }
    }

    /**
     * Each bind method stores a single callback and replaces any earlier one.
     */
    fun bindClickTitle(handler: () -> Unit) {
        clickTitleHandler = handler
    }

    fun bindNavClick(handle: () -> Unit) {
        clickNavHandle = handle
    }

    fun bindClear(handle: (model: FormFieldViewModel) -> Unit) {
        clearHandle = handle
    }

    fun bindCall(handle: () -> Unit) {
        callHandle = handle
    }

    fun bindCompleteEditing(handler: (value: String) -> Unit) {
        completeEditingHandler = handler
    }

    fun bindUpdateModel(handler: (newValue: String, model: FormFieldViewModel) -> Unit) {
        updateModelData = handler
    }

    private fun getPxi(`val`: Float): Int {
        return DeviceHelper.getPixel(context, `val`)
    }

    /**
     * Always shows the text layout and hides the image layout. A null or empty showString gives
     * blank text. The rest of the method then chooses icons and colours.
     */
    private fun showString(model: FormFieldViewModel) {
        if (model.title == "评价方法") {
            print("ggg")
        }
        contentLayout?.visibility = View.VISIBLE
        showImageContentView?.visibility = View.GONE
        if (model.showString == null || model.showString!!.isEmpty()) {
            showContentView?.text = ""
        } else {
            showContentView?.text = model.showString
        }
        // An empty value hides the navigation and clear icons. The call icon and the text colour
        // are left as they are.
        if (model.showString!!.isEmpty()) {
            nav_btn?.visibility = View.GONE
            clearImageView?.visibility = View.GONE
        } else {
            // The clear icon needs an editable field that is not in batch update and has no mask,
            // the same condition as the right arrow plus the batch check.
            clearImageView?.visibility = if (model.readOnly == false && !model.isBatchUpdate && model.maskFieldJSON == null) {
                View.VISIBLE
            } else {
                View.GONE
            }
            callImageView?.visibility =
                    if (model.readOnly && (model.fieldModel.isPhone || model.fieldModel.isFixedPhone) && model.maskFieldJSON == null)
                        View.VISIBLE
                    else
                        View.GONE
            // A read-only location shows red when unqualified and blue otherwise, and it is the
            // only case that shows the navigation button.
            if (model.fieldModel.xtype === FieldModel.FieldType.LOCATION_FIELD && model.readOnly) {
                if (model.isUnqualified) {
                    showContentView?.setTextColor(Color.RED)
                } else {
                    showContentView?.setTextColor(Color.rgb(56, 166, 252))
                }
                nav_btn?.visibility = View.VISIBLE
            } else {
                nav_btn?.visibility = View.GONE
                val deviceWidth = DeviceHelper.getWidth(context)
                if (showContentView != null && showContentView!!.layoutParams != null) {
                    val width = deviceWidth
                    showContentView!!.layoutParams.width = getPxi(width)
                }
                // Colour priority is: unqualified is red, then phone, fixed-phone, HTML editor or
                // BASE_URL is blue, and anything else is black.
                if (model.isUnqualified) {
                    showContentView?.setTextColor(Color.RED)
                } else if (model.fieldModel.isPhone || model.fieldModel.isFixedPhone || model.fieldModel.xtype === FieldModel.FieldType.HTML_EDITOR_FIELD || model.fieldModel.xtype === FieldModel.FieldType.BASE_URL) {
                    showContentView?.setTextColor(Color.rgb(56, 166, 252))
                    if (model.fieldModel.xtype === FieldModel.FieldType.BASE_URL) {
                        if (showContentView != null && showContentView!!.paint != null) {
                            // Assigning flags replaces every other paint flag with underline
                            // alone, so anti-aliasing has to be switched back on in the next line.
                            showContentView!!.paint.flags = Paint.UNDERLINE_TEXT_FLAG
                            showContentView!!.paint.isAntiAlias = true
                        }
                    }
                } else {
                    showContentView?.setTextColor(Color.BLACK)
                }
            }
        }
        // The batch-empty pill shows only for editable fields in batch update. Its label and
        // background follow isBatchEmpty.
        if (model.readOnly == false && model.isBatchUpdate) {
            emptyTextView?.visibility = View.VISIBLE
            emptyTextView?.text = if (model.isBatchEmpty)LanguagesHelper.uiFormEmpty else LanguagesHelper.uiFormSetEmpty
            emptyTextView?.background = resources.getDrawable(if (model.isBatchEmpty) R.drawable.batch_vacant_shape else R.drawable.batch_empty_shape)
        } else {
            emptyTextView?.visibility = View.GONE
        }
    }

    /**
     * Ends an inline edit and does nothing if none is active. quickEditIndex is cleared first, so
     * if focus is lost during the steps below, the focus listener skips its own completion call.
     * Once an edit is active, model must be set.
     */
    fun quickEditEndEdit() {
        if (quickEditIndex == null) return
        quickEditIndex = null;
        val newValue = "" + quickEditText?.text
        if (clearImageView != null) {
            // The clear icon is recomputed from the edited text and the same conditions as
            // showString, plus non-empty text. Example: an editable, non-batch, unmasked field
            // left with "" hides the icon.
            clearImageView!!.visibility = if (model!!.readOnly == false && !model!!.isBatchUpdate && model!!.maskFieldJSON == null && newValue.isNotEmpty()) View.VISIBLE else View.GONE
        }
        KeyboardUtils.hideKeyboard(this.quickEditText!!)
        showContentView?.visibility = View.VISIBLE
        quickEditText?.visibility = View.GONE
        showContentView?.text = newValue
        // The model is updated before the completion callback runs, so the callback sees the new
        // value.
        model?.setFieldValue(newValue)
        completeEditingHandler?.invoke(newValue)
    }
}
