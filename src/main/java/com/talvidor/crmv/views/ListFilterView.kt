/*
 * Shows a filter panel whose filter items are edited in place and only committed when the user
 * confirms. The live list (modelList) is handed to a FilterListAdapter, while copyModelList holds
 * copies taken at the last confirm. Reset, and tapping the area below the panel, restore the live
 * list from those copies, and confirm replaces them. Text items open FilterInputTextView through
 * the adapter, and its result is pushed back into the adapter. Callers register handlers with the
 * bind methods and call setModelList to fill the list.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.FilterListAdapter
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.FilterItemDateRangeModel
import com.talvidor.crmv.viewModels.FilterItemData
import com.talvidor.crmv.viewModels.FilterItemTextModel
import org.json.JSONObject
import java.util.Date

/**
 * 列表过滤视图
 **/

class ListFilterView : LinearLayout {

    private var listView: ListView? = null
    internal var listAdapter: FilterListAdapter? = null
    /**
     * These are the live items the adapter edits, while the copies in copyModelList are the
     * snapshot restored on reset or cancel.
     */
    private var modelList: List<FilterItemData> = emptyList()
    private var copyModelList: List<FilterItemData> = emptyList()
    private var inputTextView: FilterInputTextView? = null
    private var confirmHandle: ((List<Any>) -> Unit)? = null
    private var cancelHandle: (() -> Unit)? = null
    private var selectDateHandle: (() -> Unit)? = null
    private var searchEmployeeHandler: ((String, ViewGroup) -> Unit)? = null
    /**
     * This is the screen width less 40. It is read only when the adapter is first created in
     * setModelList, so changes made after that never reach an existing adapter.
     */
    var contentWidth : Float = (DeviceHelper.getWidth(context) - 40).toFloat()
    private var contentLayout: LinearLayout? = null

    /**
     * Property initializers run before the constructor bodies call initLayout, so both handlers
     * exist when initLayout binds the done handler. This one looks up inputTextView only when it
     * is invoked.
     */
    private var inputTextHandler: (FilterItemTextModel) -> Unit = { inputTextView?.showView(it) }
    private var inputTextViewInputDoneHandler: (FilterItemTextModel) -> Unit = { listAdapter?.setModel(it) }
    private var bottomView: View? = null
    var isListActivity = false

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }


    private fun initLayout(context: Context) {
        val layout = LayoutInflater.from(context).inflate(R.layout.list_filter_view, this)

        contentLayout = layout.findViewById<View>(R.id.content_layout) as? LinearLayout
        listView = layout.findViewById<View>(R.id.filter_list_view) as? ListView
        inputTextView = layout.findViewById<FilterInputTextView>(R.id.input_text_view)
        val resetTextView = layout.findViewById<View>(R.id.reset_text_view) as? TextView
        resetTextView?.setOnClickListener {
            // In a list activity, reset also clears the saved selections and confirms an empty
            // condition list. Otherwise it only reverts unconfirmed edits.
            if (isListActivity){
                resetClickEvent()
            } else {
                resetEvent()
            }
        }
        val confirmTextView = layout.findViewById<View>(R.id.confirm_text_view) as? TextView
        confirmTextView?.setOnClickListener {
            confirmClickEvent()
        }
        resetTextView?.setText(LanguagesHelper.uiCustomFilterViewReset)
        confirmTextView?.setText(LanguagesHelper.uiCustomFilterViewConfirm)
        bottomView = layout.findViewById(R.id.bottom_view)
        // Tapping outside the content dismisses the panel as a cancel and discards edits made
        // since the last confirm.
        bottomView?.setOnClickListener {
            visibility = View.GONE
            cancelHandle?.invoke()
            resetEvent()
        }

        inputTextView?.bindInputDone(inputTextViewInputDoneHandler)
        // 搜索员工时以本视图作为父视图回调
        inputTextView?.bindSearchEmployee { keyword ->
            searchEmployeeHandler?.invoke(keyword, this@ListFilterView)
        }
    }

    /**
    * 重置按钮，元素id设置不变，修改显示字符串
     */
    fun setCancleTitle(title: String){
        (findViewById<View>(R.id.reset_text_view) as? TextView)?.text = title
    }

    fun clearBottomSpace() {
        (contentLayout?.layoutParams as? LinearLayout.LayoutParams)?.bottomMargin = 0
        bottomView?.visibility = View.GONE
    }

    fun solveScrollConflict() {
        // This stops parent scroll containers from taking the gesture. Returning false leaves the
        // ListView to handle the touch itself.
        listView?.setOnTouchListener { _, _ ->
            listView?.requestDisallowInterceptTouchEvent(true)
            false
        }
    }

    fun setModelList(modelList: List<FilterItemData>) {
        this.modelList = modelList
        // Copies are needed because the adapter mutates the items in modelList. Sharing them would
        // make the snapshot change too.
        copyModelList = modelList.map { it.copy() }

        // The adapter is built only once. Later calls swap the list into the existing adapter and
        // keep the handlers bound to it.
        listAdapter.let {
            if (it == null) {
                listAdapter = FilterListAdapter(context, modelList).apply {
                    this.contentWidth = this@ListFilterView.contentWidth
                    bindSelectDate { selectDateHandle?.invoke() }
                    bindInputText(inputTextHandler)
                }
                listView?.adapter = listAdapter
            }
            else {
                it.setModelList(modelList)
            }
        }
    }

    fun setSelectedDate(date: Date){
        listAdapter?.setSelectedDate(date)
    }

    fun setEmployeeList(dataList: List<JSONObject>) {
        inputTextView?.setEmployeeList(dataList)
    }


    fun bindConfirm(handle: (List<Any>) -> Unit) {
        this.confirmHandle = handle
    }

    fun bindCancel(handle: () -> Unit) {
        this.cancelHandle = handle
    }

    fun bindSelectDate(handel: () -> Unit) {
        this.selectDateHandle = handel
    }

    fun bindSearchEmployee(handler: (String, ViewGroup) -> Unit) {
        searchEmployeeHandler = handler
    }

    fun resetEvent() {
        // The snapshot is copied again so later edits to the live list cannot alter it, which lets
        // reset be repeated.
        modelList = copyModelList.map { it.copy() }
        setModelList(modelList)
    }

    private fun resetClickEvent() {
        visibility = View.GONE
        // This clears the snapshot itself, so the emptied state becomes the new baseline. Date
        // ranges go back to option 0, unselected.
        for (data in copyModelList) {
            data.emptySelectedOptions()
            (data as? FilterItemDateRangeModel)?.selectOption(0, false)
        }
        resetEvent()
        confirmHandle?.invoke(emptyList())
    }

    private fun confirmClickEvent() {
        visibility = View.GONE
        copyModelList = modelList.map { it.copy() }
        // Items whose getSearchCondition returns null are dropped, so the handler receives only
        // active conditions.
        confirmHandle?.invoke(modelList.mapNotNull { it.getSearchCondition() })
    }


}
