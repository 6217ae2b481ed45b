/*
 * An overlay panel for editing one text filter. showView binds a model, focuses the field, opens
 * the keyboard and preloads the model's text. Enter, a tap on an employee row, cancel or the
 * bottom area all close the panel through hideView. For models whose moduleId is "employee", each
 * changed keyword goes to the search handler, and the caller answers with setEmployeeList; a row
 * tap then writes that row's name and JSON into the model. Enter and a row tap both pass the bound
 * model, changed in place, to the input-done handler before hiding.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.FilterItemTextModel
import org.json.JSONObject

class FilterInputTextView : RelativeLayout {
    private var model: FilterItemTextModel? = null
    private var searchEditText: EditText? = null
    private var clearImageView: ImageView? = null
    private var employeeScrollView: ScrollView? = null
    private var employeeLayout: LinearLayout? = null

    private var employeeList: List<JSONObject> = listOf()
    /**
     * Last keyword sent to the search handler; setting the same string again starts no second
     * search.
     */
    private var searchKeyword = ""

    private var inputDoneHandler: ((FilterItemTextModel) -> Unit)? = null
    private var searchEmployeeHandler: ((String) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.filter_input_text_view, this)

        searchEditText = findViewById(R.id.search_edit_text)
        clearImageView = findViewById(R.id.clear_image_view)
        employeeScrollView = findViewById(R.id.employee_scroll_view)
        employeeLayout = findViewById(R.id.employee_layout)

        val cancelTextView = findViewById<View>(R.id.cancel_text_view) as? TextView
        if (null != cancelTextView) {
            cancelTextView.setOnClickListener {
                hideView()
            }
            cancelTextView.text = LanguagesHelper.operationCancel
        }

        findViewById<View>(R.id.bottom_view)?.setOnClickListener {
            hideView()
        }

        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The clear icon shows only while the field holds at least one character.
                clearImageView?.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE

                // Employee filters search the employee list as the keyword changes
                model?.let {
                    if (it.moduleId == "employee") {
                        if (searchKeyword != s.toString()) {
                            searchKeyword = s.toString()
                            searchEmployeeHandler?.invoke(s.toString())
                        }
                    }
                }

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        // The listener always returns true, so the action is consumed even when no model is bound.
        searchEditText?.setOnEditorActionListener { v, actionId, event ->
            model?.let {
                val value = v.text.toString()
                // For employees the typed text is never stored as the value; only a row tap sets
                // it, and editing the name away from the picked one drops the selection.
                if (it.moduleId == "employee") {
                    // Typed text that no longer matches the picked employee clears the selection
                    if (it.valueText != value) {
                        it.valueText = ""
                        it.valueJSON = null
                    }
                } else {
                    it.valueText = value
                }
                inputDoneHandler?.invoke(it)

                hideView()
            }
            true
        }

        clearImageView?.setOnClickListener {
            searchEditText?.setText("")
        }
    }

    fun showView(model: FilterItemTextModel) {
        this.model = model

        visibility = View.VISIBLE

        // Focus comes before showSoftInput because the keyboard attaches to the focused view.
        searchEditText?.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(searchEditText, 0)

        // This fires onTextChanged, so an employee model whose text differs from the last keyword
        // starts a search right away.
        searchEditText?.setText(model.valueText)
        searchEditText?.setSelection(model.valueText.length)
    }

    fun setEmployeeList(dataList: List<JSONObject>) {
        employeeList = dataList

        // Rows are rebuilt from scratch on every call.
        employeeLayout?.removeAllViews()

        var i = 0
        while (i < dataList.size) {
            val data = dataList[i]
            val name = data.parseString("name")

            val textView = TextView(context)
            textView.text = name
            textView.textSize = 15f
            textView.setTextColor(Color.BLACK)
            textView.gravity = Gravity.CENTER_VERTICAL

            // Each row is 50dp tall and inset 20dp from the start, as is its separator.
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(50f))
            params.marginStart = getPxi(20f)
            employeeLayout?.addView(textView, params)

            // Separators go only between rows: three entries give three rows and two lines.
            if (i != dataList.size - 1) {
                val lineView = View(context)
                lineView.setBackgroundColor(resources.getColor(R.color.normal_split_line_color))
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(1f))
                params.marginStart = getPxi(20f)
                employeeLayout?.addView(lineView, params)
            }

            // Copied to a val so each click lambda keeps its own row position, not the loop
            // counter's final value.
            val index = i
            textView.setOnClickListener {
                val data = dataList[index]
                val pname = data.parseString("name")

                model?.valueText = pname
                model?.valueJSON = data
                // Setting the name fires the text watcher, which sends it as a new keyword when it
                // differs from the last one.
                searchEditText?.setText(name)
                searchEditText?.setSelection(name.length)

                model?.let {
                    inputDoneHandler?.invoke(it)
                }

                hideView()
            }

            i += 1
        }

        // The list is shown after every call, including an empty one.
        employeeScrollView?.visibility = View.VISIBLE
    }

    fun bindInputDone(handler: (FilterItemTextModel) -> Unit) {
        this.inputDoneHandler = handler
    }

    fun bindSearchEmployee(handler: (String) -> Unit) {
        this.searchEmployeeHandler = handler
    }

    /**
     * Hides the keyboard and the employee list; the model and the field's text are left as they
     * are.
     */
    private fun hideView() {
        searchEditText?.clearFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(windowToken, 0)

        visibility = View.GONE

        employeeScrollView?.visibility = View.GONE
    }

    /**
     * Converts dp to whole pixels for this view's context.
     */
    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }
}
