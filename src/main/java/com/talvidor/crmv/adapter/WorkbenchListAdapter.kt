/*
 * Feeds a list view with workbench cards, choosing one of three view classes by each model's style
 * and reusing a recycled view only when it already has that class. The adapter keeps its own copy
 * of the models, and getCount, getItem, getView, updateModel and setModelList all share it. Host
 * code registers callbacks through the bind methods, and getView wires each card's events to them,
 * adding the card's row position where needed. A date picked elsewhere travels back through
 * setSelectedDate to the card whose filter last asked for it, so that filter callback must fire
 * before the date is delivered.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.talvidor.crmv.viewModels.WorkbenchItemBarChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemBaseModel
import com.talvidor.crmv.viewModels.WorkbenchItemFunnelChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemLineChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemPlainModel
import com.talvidor.crmv.viewModels.WorkbenchItemProportionModel
import com.talvidor.crmv.viewModels.WorkbenchItemStyle
import com.talvidor.crmv.viewModels.WorkbenchItemWebChartModel
import com.talvidor.crmv.views.WorkbenchItemChartView
import com.talvidor.crmv.views.WorkbenchItemPlainView
import com.talvidor.crmv.views.WorkbenchItemWebChartView
import java.util.Date

/**
 * Resource id 0 is never inflated, because getView builds every row itself.
 */
class WorkbenchListAdapter(context: Context, objects: List<WorkbenchItemBaseModel>): ArrayAdapter<WorkbenchItemBaseModel>(context, 0, objects) {

    /// WebView图表视图
    var viewArr: Map<String, WorkbenchItemWebChartView> = mutableMapOf()

    /**
     * Private copy of the models that getCount and getItem read instead of the list handed to the
     * superclass, so setModelList and updateModel change what the rows show.
     */
    private var modelList: MutableList<WorkbenchItemBaseModel> = objects.toMutableList()

    override fun getCount(): Int {
        return modelList.size
    }

    override fun getItem(position: Int): WorkbenchItemBaseModel {
        return modelList[position]
    }

    /**
     * A PLAIN, LIST or PROPORTION row whose model class does not match its style still gets a
     * plain view, with no model set. A web row with the wrong model class, or any unhandled style,
     * gets an empty View.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val model = this.getItem(position)

        when {
            model.style == WorkbenchItemStyle.PLAIN || model.style == WorkbenchItemStyle.LIST || model.style == WorkbenchItemStyle.PROPORTION -> {
                // The recycled view is reused only if it is already a plain view; otherwise a new
                // one is built, so a row that switches style never receives a chart view.
                val plainView = (convertView as? WorkbenchItemPlainView) ?: WorkbenchItemPlainView(context)
                if ((model.style == WorkbenchItemStyle.PLAIN || model.style == WorkbenchItemStyle.LIST) && model is WorkbenchItemPlainModel) {
                    // Handlers are set on every call, even for a recycled view, so each closure
                    // captures this row's model and position.
                    plainView.bindSelectPlainItem { selectPlainItemHandle?.invoke(model, it) }
                    plainView.bindLoadPlainData { loadPlainDataHandle?.invoke(it) }
                    plainView.bindPopMoreVc { loadMoreDataHandle?.invoke(it, position) }
                    plainView.bindClickItem { item, itemIndex -> clickItemCellHandle?.invoke(item, itemIndex, position) }
                    // Remembers which row and which view opened the date filter, so
                    // setSelectedDate can later deliver the chosen date to that view.
                    plainView.bindFilterViewSelectDate {
                        selectedDateIndex = position
                        itemPlainView = plainView
                        filterViewSelectDateHandle?.invoke()
                    }

                    plainView.setPlainModel(model)
                } else if (model.style == WorkbenchItemStyle.PROPORTION && model is WorkbenchItemProportionModel) {
                    plainView.bindSelectProportionItem { selectProportionItemHandle?.invoke(model, it) }
                    plainView.bindLoadProportionData { loadProportionDataHandle?.invoke(it) }
                    plainView.setProportionModel(model)
                }

                // For example, with 5 models only position 4 gets isLast true, and every other row
                // gets false.
                plainView.isLast = (modelList.size - 1 == position)

                return plainView
            }
            model.style == WorkbenchItemStyle.LINE_CHART || model.style == WorkbenchItemStyle.BAR_CHART || model.style == WorkbenchItemStyle.FUNNEL_CHART -> {
                val chartView = (convertView as? WorkbenchItemChartView) ?: WorkbenchItemChartView(context)
                if (model.style == WorkbenchItemStyle.LINE_CHART && model is WorkbenchItemLineChartModel) {
                    chartView.bindLoadLineChartData { loadLineChartDataHandle?.invoke(model) }
                    chartView.setLineChartModel(model)
                } else if (model.style == WorkbenchItemStyle.BAR_CHART && model is WorkbenchItemBarChartModel) {
                    chartView.bindLoadBarChartData { loadBarChartDataHandle?.invoke(model) }
                    chartView.setBarChartModel(model)
                } else if (model.style == WorkbenchItemStyle.FUNNEL_CHART && model is WorkbenchItemFunnelChartModel) {
                    chartView.bindLoadFunnelChartData { loadFunnelChartDataHandle?.invoke(model) }
                    chartView.setFunnelChartModel(model)
                }

                chartView.isLast = (modelList.size - 1 == position)

                return chartView
            }
            model.style == WorkbenchItemStyle.WEB_CHART -> {
                if (model is WorkbenchItemWebChartModel) {
                    if (viewArr.size != modelList.size) {
                        val chartView = (convertView as? WorkbenchItemWebChartView)
                            ?: WorkbenchItemWebChartView(context)
                        chartView.last = (modelList.size - 1 == position)
                        chartView.model = model
                        // While a finger is down the parent is told not to intercept, so the web
                        // chart can take drags. On ACTION_UP interception is allowed again.
                        // Returning false leaves the event to the WebView.
                        chartView.webView?.setOnTouchListener { v, event ->
                            if (event.action == MotionEvent.ACTION_UP) {
                                parent.requestDisallowInterceptTouchEvent(false)
                            } else {
                                parent.requestDisallowInterceptTouchEvent(true)
                            }
                            false
                        }

                        // When no view was recycled, convertView is null and no tag is set here.
                        convertView?.tag = chartView

                        return chartView
                    } else {
                        // 复用的视图必须在tag中保存图表视图
                        (convertView?.tag
                            ?: throw TypeCastException("null cannot be cast to non-null type com.talvidor.crmv.views.WorkbenchItemWebChartView")) as WorkbenchItemWebChartView
                    }
                }

                return View(context)
            }
            else -> {
                return View(context)
            }
        }
    }

    /**
     * Replaces the model at the slot named by its own index and redraws the list. An index at or
     * past the list size is ignored; for example, with size 3 an index of 3 does nothing.
     */
    fun updateModel(model: WorkbenchItemBaseModel) {
        if (modelList.size > model.index) {
            modelList[model.index] = model
            notifyDataSetChanged()
        }
    }

    /**
     * Single host callback for the date filter; like every handler here, binding again replaces
     * the earlier one.
     */
    private var filterViewSelectDateHandle: (() -> Unit)? = null

    /**
     * Row whose filter last opened the date picker; it stays 0 until a filter fires.
     */
    private var selectedDateIndex: Int = 0

    private var itemPlainView: WorkbenchItemPlainView? = null

    /**
     * Pushes the date only to the remembered view, and only if the model now at that row is PLAIN
     * or PROPORTION. A LIST row, or a filter that never opened (so the view is null), gets
     * nothing.
     */
    fun setSelectedDate(date: Date) {
        if (modelList.size > selectedDateIndex) {
            val itemModel = modelList[selectedDateIndex]
            if (itemModel.style == WorkbenchItemStyle.PLAIN || itemModel.style == WorkbenchItemStyle.PROPORTION) {
                itemPlainView?.setSelectedDate(date)
            }
        }
    }

    fun setModelList(modelList: List<WorkbenchItemBaseModel>) {
        // Copies the list, so later changes to the caller's list do not reach the adapter until
        // the next call.
        this.modelList = modelList.toMutableList()
        notifyDataSetChanged()
    }


    private var loadPlainDataHandle: ((WorkbenchItemPlainModel) -> Unit)? = null
    fun bindLoadPlainData(handle: (WorkbenchItemPlainModel) -> Unit) {
        loadPlainDataHandle = handle
    }

    /**
     * Receives the tapped item, its index inside the card, and the card's row position.
     */
    private var clickItemCellHandle: ((WorkbenchItemPlainModel.ItemModel, Int, Int) -> Unit)? = null
    fun bindClickItem(handle: (WorkbenchItemPlainModel.ItemModel, Int, Int) -> Unit) {
        clickItemCellHandle = handle
    }

    /**
     * Called with the card's model and its row position when the card asks for more data.
     */
    private var loadMoreDataHandle: ((WorkbenchItemPlainModel, Int) -> Unit)? = null
    fun bindMoreData(handle: (WorkbenchItemPlainModel, Int) -> Unit) {
        loadMoreDataHandle = handle
    }

    private var loadProportionDataHandle: ((WorkbenchItemProportionModel) -> Unit)? = null
    fun bindLoadProportionData(handle: (WorkbenchItemProportionModel) -> Unit) {
        loadProportionDataHandle = handle
    }

    /**
     * Chart loaders receive the model captured in getView, not a value supplied by the chart view.
     */
    private var loadLineChartDataHandle: ((WorkbenchItemLineChartModel) -> Unit)? = null
    fun bindLoadLineChartData(handle: (WorkbenchItemLineChartModel) -> Unit) {
        loadLineChartDataHandle = handle
    }

    private var loadBarChartDataHandle: ((WorkbenchItemBarChartModel) -> Unit)? = null
    fun bindLoadBarChartData(handle: (WorkbenchItemBarChartModel) -> Unit) {
        loadBarChartDataHandle = handle
    }

    private var loadFunnelChartDataHandle: ((WorkbenchItemFunnelChartModel) -> Unit)? = null
    fun bindLoadFunnelChartData(handle: (WorkbenchItemFunnelChartModel) -> Unit) {
        loadFunnelChartDataHandle = handle
    }


    /**
     * Called with the card's model plus the item chosen in it; the proportion handler below works
     * the same way.
     */
    private var selectPlainItemHandle: ((WorkbenchItemPlainModel, WorkbenchItemPlainModel.ItemModel) -> Unit)? = null
    fun bindSelectPlainItem(handle: (WorkbenchItemPlainModel, WorkbenchItemPlainModel.ItemModel) -> Unit) {
        selectPlainItemHandle = handle
    }

    private var selectProportionItemHandle: ((WorkbenchItemProportionModel, WorkbenchItemProportionModel.ItemModel) -> Unit)? = null
    fun bindSelectProportionItem(handle: (WorkbenchItemProportionModel, WorkbenchItemProportionModel.ItemModel) -> Unit) {
        selectProportionItemHandle = handle
    }

    fun bindFilterViewSelectDate(handle: () -> Unit) {
        filterViewSelectDateHandle = handle
    }
}
