/*
 * A card view for one workbench item, with a title bar, a filter panel, and content that is either
 * a vertical RecyclerView list or a hand-positioned grid of item views. Callers pass in a plain or
 * proportion model through setPlainModel or setProportionModel, and register callbacks through the
 * bind methods. The view never fetches data itself. On refresh or filter confirm it rewrites the
 * stored model's search fields and hands the model back through the matching load callback.
 * Callbacks are read when each event fires, so an unbound one is silently skipped.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.HomeTodaySchudeListViewAdapter
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.WorkbenchItemBaseModel
import com.talvidor.crmv.viewModels.WorkbenchItemPlainModel
import com.talvidor.crmv.viewModels.WorkbenchItemProportionModel
import com.talvidor.crmv.viewModels.WorkbenchItemStyle

import java.util.Date
import java.util.LinkedHashMap

import org.json.JSONObject

class WorkbenchItemPlainView : RelativeLayout {
    private var titleView: WorkbenchItemTitleView? = null
    private var contentLayout: RelativeLayout? = null
    private var listView: RecyclerView? = null
    private var filterView: ListFilterView? = null
    private var adapter: HomeTodaySchudeListViewAdapter? = null
    /**
     * Set by setPlainModel or setProportionModel. Its runtime type decides which load path the
     * refresh and filter-confirm events take, and while it is null those events do nothing.
     */
    internal var model: WorkbenchItemBaseModel? = null

    private var clickItemView: ((WorkbenchItemPlainModel.ItemModel, Int) -> Unit)? = null
    private var loadPlainDataHandle: ((WorkbenchItemPlainModel) -> Unit)? = null
    private var loadProportionDataHandle: ((WorkbenchItemProportionModel) -> Unit)? = null
    private var moreBlock: ((WorkbenchItemPlainModel) -> Unit)? = null
    private var selectPlainItemHandle: ((WorkbenchItemPlainModel.ItemModel) -> Unit)? = null
    private var selectProportionItemHandle: ((WorkbenchItemProportionModel.ItemModel) -> Unit)? = null
    private var filterViewSelectDateHandle: (() -> Unit)? = null

    var isLast: Boolean = false
        set(value) {
            // True adds a bottom padding of 10 (run through getPxi), and false resets it to 0; the
            // other three sides keep their current padding.
            field = value
            if (value)
                setPadding(paddingLeft, paddingTop, paddingRight, 10f.getPxi())
            else
                setPadding(paddingLeft, paddingTop, paddingRight, 0)
        }


    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    /**
     * Inflates the layout into this view, then looks up the children. The safe casts leave a field
     * null when a child is missing, and every later use goes through ?. and becomes a no-op.
     */
    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.workbench_item_plain_view, this)
        this.titleView = findViewById<View>(R.id.title_view) as? WorkbenchItemTitleView

        this.contentLayout = findViewById<View>(R.id.content_layout) as? RelativeLayout
        this.listView = contentLayout?.findViewById<View>(R.id.list_schude_view) as RecyclerView?
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        listView?.layoutManager = layoutManager

        this.filterView = findViewById<View>(R.id.filter_view) as? ListFilterView

        // Refresh sends the current model, with whatever search fields it already holds, to the
        // load callback for its type; only the two known model types are handled.
        this.titleView?.bindRefresh {
            model?.let {
                when (it) {
                    is WorkbenchItemPlainModel -> {
                        loadPlainDataHandle?.invoke(it)
                    }
                    is WorkbenchItemProportionModel -> {
                        loadProportionDataHandle?.invoke(it)
                    }
                }
            }
        }
        // "More" is forwarded only for plain models; proportion models ignore it.
        this.titleView?.bindMore {
            model?.let {
                if (it is WorkbenchItemPlainModel)
                    moreBlock?.invoke(it)
            }
        }
        // The filter panel's visibility follows the title view's filter-selected state at the
        // moment of the tap.
        this.titleView?.bindFilter {
            filterView?.visibility = if (titleView?.isSelectedFilter() == true) View.VISIBLE else View.GONE
        }

        // filterViewConfirmHandle is declared further down, but property initializers run before a
        // secondary constructor body, so it is already set when initLayout runs.
        this.filterView?.bindConfirm(filterViewConfirmHandle)
        this.filterView?.bindSelectDate { filterViewSelectDateHandle?.invoke() }
        this.filterView?.solveScrollConflict()
    }

    fun setPlainModel(model: WorkbenchItemPlainModel) {
        this.model = model
        this.titleView?.setModel(model.titleModel)

        // The early return in the LIST branch means the filter setup below runs only for non-list
        // styles.
        if (model.style == WorkbenchItemStyle.LIST) {
            this.listView?.visibility = View.VISIBLE
            adapter = HomeTodaySchudeListViewAdapter(context, model.itemList)
            adapter?.setItemClickListener(object : HomeTodaySchudeListViewAdapter.MyclickListener {
                override fun onItemClickListener(postion: Int) {
                    // postion indexes the itemList of the model captured in this call, so the
                    // click reports that model's item together with its position.
                    clickItemView?.invoke(model.itemList[postion], postion)
                }
            })
            this.listView?.adapter = adapter
            return
        } else {
            this.listView?.visibility = View.GONE
            setPlainContent(model.itemList)
        }

        if (model.filterConditionList != null) {
            // The filter content width is the width from DeviceHelper minus 60.
            filterView?.contentWidth = DeviceHelper.getWidth(context) - 60
            filterView?.setModelList(model.filterConditionList)
            filterView?.clearBottomSpace()
        }
    }

    /**
     * Unlike plain models, proportion models always use the grid and always reach the filter
     * setup.
     */
    fun setProportionModel(model: WorkbenchItemProportionModel) {
        this.model = model
        this.titleView?.setModel(model.titleModel)

        setProportionContent(model.itemList)

        if (model.filterConditionList != null) {
            filterView?.contentWidth = DeviceHelper.getWidth(context) - 60
            filterView?.setModelList(model.filterConditionList)
            filterView?.clearBottomSpace()
        }
    }

    fun setSelectedDate(date: Date) {
        filterView?.setSelectedDate(date)
    }

    fun bindLoadPlainData(handle: (WorkbenchItemPlainModel) -> Unit) {
        loadPlainDataHandle = handle
    }

    fun bindLoadProportionData(handle: (WorkbenchItemProportionModel) -> Unit) {
        loadProportionDataHandle = handle
    }

    fun bindPopMoreVc(handle: (WorkbenchItemPlainModel) -> Unit) {
        moreBlock = handle
    }

    fun bindClickItem(handle: (WorkbenchItemPlainModel.ItemModel, Int) -> Unit) {
        clickItemView = handle
    }

    fun bindSelectPlainItem(handle: (WorkbenchItemPlainModel.ItemModel) -> Unit) {
        selectPlainItemHandle = handle
    }

    fun bindSelectProportionItem(handle: (WorkbenchItemProportionModel.ItemModel) -> Unit) {
        selectProportionItemHandle = handle
    }

    fun bindFilterViewSelectDate(handle: () -> Unit) {
        filterViewSelectDateHandle = handle
    }

    // Items are laid out in a grid of three columns
    private fun setPlainContent(itemList: List<WorkbenchItemPlainModel.ItemModel>) {
        // Clearing first makes each call rebuild the grid rather than append to it.
        this.contentLayout?.removeAllViews()
        // Integer column width for three columns. For example, a width of 380 gives (380-20)/3 =
        // 120; item 4 then lands in column 4%3 = 1 and row 4/3 = 1, so leftMargin = getPxi(120f)
        // and topMargin = getPxi(70f).
        val perSpace = (DeviceHelper.getWidth(context) - 20) / 3
        for (i in itemList.indices) {
            val model = itemList[i]
            val view = WorkbenchItemPlainItemView(context)
            view.setModel(model)
            view.bindSelect { selectPlainItemHandle?.invoke(model) }
            val params = RelativeLayout.LayoutParams(perSpace.toFloat().getPxi(), 70f.getPxi())
            params.leftMargin = (i % 3 * perSpace.toFloat()).getPxi()
            params.topMargin = (i / 3 * 70f).getPxi()
            contentLayout?.addView(view, params)
        }
    }

    private fun setProportionContent(itemList: List<WorkbenchItemProportionModel.ItemModel>) {
        this.contentLayout?.removeAllViews()
        // Same three-column placement as the plain grid, but each row is 80 tall instead of 70.
        val perSpace = (DeviceHelper.getWidth(context) - 20) / 3
        for (i in itemList.indices) {
            val model = itemList[i]
            val view = WorkbenchItemProportionItemView(context)
            view.bindSelect { selectProportionItemHandle?.invoke(model) }
            view.setModel(model)
            val params = RelativeLayout.LayoutParams(perSpace.toFloat().getPxi(), 80f.getPxi())
            params.leftMargin = (i % 3 * perSpace.toFloat()).getPxi()
            params.topMargin = (i / 3 * 80f).getPxi()
            contentLayout?.addView(view, params)
        }
    }

    /**
     * Confirming a filter first clears the title's filter-selected state, then rebuilds the search
     * fields for the current model type and triggers its load callback.
     */
    private var filterViewConfirmHandle: (List<Any>) -> Unit = { conditions ->

        titleView?.setIsSelectedFilter(false)
        model?.let {
            when (it) {
                is WorkbenchItemPlainModel -> {
                    loadPlainDataEvent(conditions)
                }
                is WorkbenchItemProportionModel -> {
                    loadProportionDataEvent(conditions)
                }
            }
        }
    }

    /**
     * Returns without effect unless the stored model is a plain model. WORK_BRIEF keeps the raw
     * conditions, CUSTOM_AGENCY turns them into key/value parameters, and any other data type
     * passes through unchanged before the callback fires.
     */
    internal fun loadPlainDataEvent(searchConditions: List<Any>) {
        val model = model as? WorkbenchItemPlainModel
        model ?: return

        if (model.dataType == WorkbenchItemPlainModel.DataType.WORK_BRIEF) {
            model.searchConditions = searchConditions
        } else if (model.dataType == WorkbenchItemPlainModel.DataType.CUSTOM_AGENCY) {
            val dict = LinkedHashMap<String, String>()
            // A null userPortal is stored as an empty string, so the map holds only non-null
            // values.
            dict["userPortal"] = model.userPortal ?: ""

            // Entries that are not JSONObject are skipped, and a later condition overwrites the
            // keys set by an earlier one.
            searchConditions.forEach {
                val obj = it as? JSONObject
                if (obj != null) {
                    val filterName = obj.parseString("searchFieldValue")
                    // For example, {searchFieldValue: "CUSTOM", startDateFieldValue: a,
                    // endDateFieldValue: b} yields statDate=a and endDate=b. Any other value v
                    // yields only statDate=v, which leaves an endDate from an earlier condition in
                    // place.
                    if (filterName == "CUSTOM") {
                        dict["statDate"] = obj.parseString("startDateFieldValue")
                        dict["endDate"] = obj.parseString("endDateFieldValue")
                    } else {
                        dict["statDate"] = filterName
                    }
                }
            }


            model.searchParameters = dict
        }

        this.model = model

        loadPlainDataHandle?.invoke(model)
    }

    /**
     * Returns without effect unless the stored model is a proportion model. With an empty
     * condition list, the parameters hold only the default entry, plus userPortal for CUSTOM_STAT.
     */
    internal fun loadProportionDataEvent(searchConditions: List<*>) {
        val model = model as? WorkbenchItemProportionModel
        model ?: return
        val dict = LinkedHashMap<String, String>()
        // A condition whose searchFieldName is empUpperAndLowerFields overwrites this default,
        // because conditions are applied after it.
        dict["empUpperAndLowerFields"] = "employee"

        searchConditions.forEach {
            val obj = it as? JSONObject
            if (obj != null) {
                val key = obj.parseString("searchFieldName")
                dict[key] = obj.parseString("searchFieldValue")
            }
        }

        // Added last, so for CUSTOM_STAT this value wins over any condition that also used the key
        // userPortal.
        if (model.dataType == WorkbenchItemProportionModel.DataType.CUSTOM_STAT)
            dict["userPortal"] = model.userPortal

        model.searchParameters = dict

        this.model = model

        loadProportionDataHandle?.invoke(model)
    }

    /**
     * Every size in this view (padding, cell width and height, margins) goes through this
     * conversion, using this view's context.
     */
    private fun Float.getPxi(): Int {
        return DeviceHelper.getPixel(context, this)
    }


}
