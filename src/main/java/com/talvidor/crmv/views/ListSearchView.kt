/*
 * A search overlay where the user picks one of several search fields from a drop-down list, types
 * a keyword and submits it through a bound callback. setItemModelList builds the field rows and
 * sets the starting field; showView reveals the overlay and restores the field last submitted,
 * with its stored text. For a field whose moduleId is "employee", each text change goes to the
 * employee handler, and setEmployeeList shows names to pick from; on submit, only a picked
 * employee whose name still equals the text is written to the model. Submitting, cancelling or
 * tapping the bottom view hides the overlay and keyboard and then runs the cancel callback.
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
import android.view.ViewGroup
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
import com.talvidor.crmv.viewModels.ListSearchItemModel

import org.json.JSONObject

class ListSearchView : RelativeLayout {
    private var leftImageView: ImageView? = null
    private var searchEditText: EditText? = null
    private var clearImageView: ImageView? = null
    private var searchFieldLayout: LinearLayout? = null
    private var employeeScrollView: ScrollView? = null
    private var employeeLayout: LinearLayout? = null
    private var itemViewList = mutableListOf<TextView>()
    /**
     * True while the field list is open; hideSearchField resets it, which keeps the flag in step
     * with the arrow icon.
     */
    private var isSelectedOfLeftIcon = false
    /**
     * Field used by the last submit; showView reopens on this field, so a field chosen but not
     * submitted is not kept.
     */
    private var lastSearchIndex = 0
    /**
     * Field the edit text currently searches; uses are guarded by getOrNull or count checks in
     * case it is past the end of the list.
     */
    private var curItemIndex = 0
    /**
     * Set only by tapping an employee row, and compared by name with the typed text on submit.
     */
    private var selectEmployeeData: JSONObject? = null
    // 数据
    private var itemModelList = listOf<ListSearchItemModel>()
    private var employeeList = listOf<JSONObject>()

    private var searchHandle: ((ListSearchItemModel) -> Unit)? = null
    private var cancelHandle: (() -> Unit)? = null
    private var searchEmployeeHandler: ((String, ViewGroup) -> Unit)? = null

    constructor(context: Context): super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.list_search_view, this)
        leftImageView = findViewById(R.id.left_image_view)
        searchEditText = findViewById(R.id.search_edit_text)
        clearImageView = findViewById(R.id.clear_image_view)
        searchFieldLayout = findViewById(R.id.search_field_layout)
        employeeScrollView = findViewById(R.id.employee_scroll_view)
        employeeLayout = findViewById(R.id.employee_layout)

        // 点击左侧图标，切换查找字段列表的显示
        leftImageView?.setOnClickListener {
            isSelectedOfLeftIcon = !isSelectedOfLeftIcon
            if (isSelectedOfLeftIcon) {
                showSearchField()
            } else {
                hideSearchField()
            }
            // The employee suggestions are closed each time the field list is toggled, so the two
            // lists do not stack.
            employeeScrollView?.visibility = View.GONE
        }

        // 点击取消按钮触发
        (findViewById<View>(R.id.cancel_text_view) as? TextView)?.let { cancelView ->
            cancelView.setOnClickListener {
                hideView()
            }
            cancelView.text = LanguagesHelper.operationCancel
        }

        // 点击底部空白按钮
        findViewById<View>(R.id.bottom_view)?.setOnClickListener {
            // While the field list is open, the first tap only closes the list; a later tap
            // dismisses the whole overlay.
            if (isSelectedOfLeftIcon) {
                hideSearchField()
            } else {
                hideView()
            }
        }

        // 输入框获取焦点后，查找字段列表隐藏
        searchEditText?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus && isSelectedOfLeftIcon) {
                hideSearchField()
            }
        }

        // 输入框内容变化监听
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                clearImageView?.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE

                if (itemModelList.getOrNull(curItemIndex)?.moduleId == "employee") {
                    val employeeName = selectEmployeeData?.parseString("name")
                    // Skips the lookup when the text equals the picked name. Tapping "Lee" calls
                    // setText("Lee"), which fires this watcher; the names match, so the
                    // suggestions are not requested again.
                    if (employeeName.isNullOrEmpty() || employeeName != s.toString()) {
                        // This view is passed as the ViewGroup argument.
                        searchEmployeeHandler?.invoke(s.toString(), this@ListSearchView)
                    }
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // 设置确定按钮触发搜索操作
        searchEditText?.setOnEditorActionListener { v, _, _ ->
            if (itemModelList.count() > curItemIndex) {
                val value = v.text.toString()
                if (itemModelList[curItemIndex].moduleId == "employee") {
                    // Picked "Lee" and typed "Lee": valueText becomes "Lee" and valueJSON the
                    // object. Typed "Le": both are cleared, so a name typed without picking is not
                    // kept as a value.
                    if (selectEmployeeData != null &&
                        selectEmployeeData?.let { it.parseString("name") } == value) {
                        itemModelList[curItemIndex].valueText = selectEmployeeData?.let { it.parseString("name") } ?: ""
                        itemModelList[curItemIndex].valueJSON = selectEmployeeData
                    } else {
                        itemModelList[curItemIndex].valueText = ""
                        itemModelList[curItemIndex].valueJSON = null
                    }
                } else {
                    itemModelList[curItemIndex].valueText = value
                }
                searchHandle?.invoke(itemModelList[curItemIndex])
            }
            lastSearchIndex = curItemIndex
            // hideView also runs the cancel callback, so that handler runs after each submit as
            // well.
            hideView()
            // Returning true consumes the editor action.
            true
        }

        clearImageView?.setOnClickListener {
            // The watcher then hides this icon, and on the employee field it sends an empty string
            // to the employee handler.
            searchEditText?.setText("")
        }
    }

    public fun showView() {
        visibility = View.VISIBLE
        // selectSearchField also sets the hint, focuses the input and asks for the keyboard.
        lastSearchIndex.let { index ->
            selectSearchField(index, itemModelList.getOrNull(index)?.valueText ?: "")
        }
    }

    /**
     * defaultIndex is not checked against the list; if it is out of range, no row is highlighted
     * and the hint is left as it was.
     */
    fun setItemModelList(modelList : List<ListSearchItemModel>, defaultIndex : Int) {
        itemModelList = modelList
        curItemIndex = defaultIndex
        lastSearchIndex = defaultIndex

        searchFieldLayout?.removeAllViews()
        itemViewList.clear()
        for (i in modelList.indices) {
            val itemView = TextView(context)
            itemView.text = modelList[i].label
            itemView.textSize = 15f
            itemView.setTextColor(Color.BLACK)
            itemView.gravity = Gravity.CENTER_VERTICAL
            // Rows are 50dp tall with a 20dp start margin; getPxi converts dp to pixels.
            val itemLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(50f))
            itemLayout.marginStart = getPxi(20f)
            searchFieldLayout?.addView(itemView, itemLayout)

            if (i == defaultIndex) {
                itemView.setTextColor(resources.getColor(R.color.normal_operation_color))
                searchEditText?.hint = modelList[i].label
            }

            // Separators go between rows only. With three fields the layout holds row, line, row,
            // line, row.
            if (i != modelList.count() - 1) {
                val lineView = View(context)
                lineView.setBackgroundColor(resources.getColor(R.color.normal_split_line_color))
                val lineLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(1f))
                lineLayout.marginStart = getPxi(20f)
                searchFieldLayout?.addView(lineView, lineLayout)
            }

            // Only the text rows are stored, so their indices match the model indices that
            // selectSearchField uses for highlighting.
            itemViewList.add(itemView)

            itemView.setOnClickListener {
                // Choosing a field from the list starts it with an empty keyword.
                selectSearchField(i, "")
            }
        }
    }

    /**
     * Replaces all employee rows and shows the list, even when dataList is empty.
     */
    fun setEmployeeList(dataList : List<JSONObject>) {
        employeeList = dataList

        employeeLayout?.removeAllViews()
        for (i in dataList.indices) {
            val name = dataList[i].parseString("name")

            val itemView = TextView(context)
            itemView.text = name
            itemView.textSize = 15f
            itemView.setTextColor(Color.BLACK)
            itemView.gravity = Gravity.CENTER_VERTICAL
            val itemLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(50f))
            itemLayout.marginStart = getPxi(20f)
            employeeLayout?.addView(itemView, itemLayout)

            if (i != dataList.count() - 1) {
                val lineView = View(context)
                lineView.setBackgroundColor(resources.getColor(R.color.normal_split_line_color))
                val lineLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getPxi(1f))
                lineLayout.marginStart = getPxi(20f)
                employeeLayout?.addView(lineView, lineLayout)
            }

            itemView.setOnClickListener {
                // Set before setText, so the watcher sees matching names and does not start a new
                // lookup.
                selectEmployeeData = dataList[i]
                searchEditText?.setText(name)
                // Places the cursor after the inserted name.
                searchEditText?.setSelection(name.length)
                employeeScrollView?.visibility = View.GONE
            }
        }
        employeeScrollView?.visibility = View.VISIBLE
    }

    fun bindSearch(handle: (ListSearchItemModel) -> Unit) {
        searchHandle = handle
    }

    fun bindCancel(handle: () -> Unit) {
        cancelHandle = handle
    }

    fun bindSearchEmployee(handler: (String, ViewGroup) -> Unit) {
        searchEmployeeHandler = handler
    }

    private fun hideView() {
        searchEditText?.clearFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)

        // Closes the overlay and both inner lists, so showView later starts with them collapsed.
        visibility = View.GONE
        hideSearchField()
        employeeScrollView?.visibility = View.GONE
        cancelHandle?.invoke()
    }

    private fun showSearchField() {
        searchEditText?.let { editText ->
            if (editText.isFocused) {
                editText.clearFocus()
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
            }
        }
        leftImageView?.setImageResource(R.mipmap.down_arrow_selected)
        searchFieldLayout?.visibility = View.VISIBLE
    }

    private fun hideSearchField() {
        isSelectedOfLeftIcon = false
        leftImageView?.setImageResource(R.mipmap.down_arrow)
        searchFieldLayout?.visibility = View.GONE
    }

    /**
     * Highlights the chosen row, loads the keyword and hint, closes the field list and focuses the
     * input with the keyboard shown.
     */
    private fun selectSearchField(index: Int, keyword: String) {
        for (i in itemViewList.indices) {
            itemViewList[i].setTextColor(if (index == i) resources.getColor(R.color.normal_operation_color) else Color.BLACK)
        }
        curItemIndex = index
        searchEditText?.setText(keyword)
        searchEditText?.setSelection(keyword.length)
        // The hint changes only for a valid index; the keyword is set either way.
        if (itemModelList.count() > index) {
            searchEditText?.hint = itemModelList[index].label
        }
        hideSearchField()

        searchEditText?.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(searchEditText, 0)
    }

    /**
     * Converts dp to whole pixels through DeviceHelper for the row and separator sizes.
     */
    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }
}
