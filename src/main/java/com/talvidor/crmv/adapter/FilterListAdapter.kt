/*
 * Builds the rows of a filter list, choosing a choose, date-range or text row view from each
 * item's dataType, and passes row events on to handlers the host registers with bindSelectDate and
 * bindInputText. When a row fires, its position is saved in selectIndex, and for dates
 * isSelectStart records which end was picked. The host then answers with setSelectedDate or
 * setModel, which write into that saved position and refresh the list. That answer must come after
 * the matching row event and before another row's event overwrites selectIndex.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.FilterItemChooseModel
import com.talvidor.crmv.viewModels.FilterItemData
import com.talvidor.crmv.viewModels.FilterItemDataType
import com.talvidor.crmv.viewModels.FilterItemDateRangeModel
import com.talvidor.crmv.viewModels.FilterItemTextModel
import com.talvidor.crmv.views.FilterChooseItem
import com.talvidor.crmv.views.FilterDateRangeItem
import com.talvidor.crmv.views.FilterTextItem

import java.util.Date

class FilterListAdapter (context: Context, objects: List<FilterItemData>) : ArrayAdapter<FilterItemData>(context, 0, objects) {

    /**
     * Takes no arguments, because the row and the end are kept inside the adapter and applied when
     * setSelectedDate is called.
     */
    private var selectDateHandle: (() -> Unit)? = null
    private var selectIndex = 0
    private var modelList: MutableList<FilterItemData>
    private var inputTextHandler: ((FilterItemTextModel) -> Unit)? = null
    private var isSelectStart = true
    var contentWidth: Float = 0f

    init {
        // Screen width from DeviceHelper less 40, handed to choose and date-range rows but not to
        // text rows.
        contentWidth = DeviceHelper.getWidth(context) - 40f
        // A private mutable copy, so setModel can replace entries without touching the caller's
        // list, while the item objects themselves stay shared.
        modelList = objects.toMutableList()
    }

    override fun getCount(): Int {
        return modelList.size
    }

    override fun getItem(position: Int): FilterItemData {
        return modelList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val itemData = getItem(position)

        if (itemData.dataType == FilterItemDataType.CHOOSE ||
                itemData.dataType == FilterItemDataType.MARK ||
                itemData.dataType == FilterItemDataType.MULTI_CHOOSE ||
                itemData.dataType == FilterItemDataType.TOGGLE) {

            val chooseItem = (convertView as? FilterChooseItem) ?: FilterChooseItem(context)
            chooseItem.contentWidth = contentWidth

            if (itemData is FilterItemChooseModel) {
                chooseItem.setModel(itemData)
            }

            return chooseItem
        } else if (itemData.dataType == FilterItemDataType.DATE_RANGE) {

            val dateRangeItem = (convertView as? FilterDateRangeItem) ?: FilterDateRangeItem(context)
            dateRangeItem.contentWidth = contentWidth

            if (itemData is FilterItemDateRangeModel) {
                dateRangeItem.setModel(itemData)
            }

            // Bound again on every getView, so the captured position is the row being shown now.
            dateRangeItem.bindSelectDate { isSelectStart ->
                selectIndex = position
                this.isSelectStart = isSelectStart
                selectDateHandle?.invoke()
            }

            return dateRangeItem
        } else if (itemData.dataType == FilterItemDataType.TEXT) {
            val textItem = (convertView as? FilterTextItem) ?: FilterTextItem(context)

            if (itemData is FilterItemTextModel) {
                textItem.setModel(itemData)
            }

            textItem.bindInputText { model ->
                selectIndex = position
                inputTextHandler?.invoke(model)
            }

            return textItem
        }

        // Any other dataType gets an empty placeholder View.
        return View(context)
    }

    fun setModelList(modelList: List<FilterItemData>) {
        this.modelList = modelList.toMutableList()
        notifyDataSetChanged()
    }

    fun setSelectedDate(date: Date) {
        // Ignores the date if selectIndex is out of range, for example selectIndex 3 after
        // setModelList left two items, or if that row is no longer a date range.
        if (modelList.size > selectIndex &&
            modelList[selectIndex] is FilterItemDateRangeModel) {

            // The model is changed in place, and isSelectStart from the last row callback picks
            // startDate or endDate.
            if (isSelectStart) {
                (modelList[selectIndex] as FilterItemDateRangeModel).startDate = date
            } else {
                (modelList[selectIndex] as FilterItemDateRangeModel).endDate = date
            }

            notifyDataSetChanged()
        }
    }

    fun setModel(model: FilterItemTextModel) {
        if (modelList.size > selectIndex) {
            modelList[selectIndex] = model
        }

        // Runs even when selectIndex was out of range and nothing was stored.
        notifyDataSetChanged()
    }

    fun bindSelectDate(handel: () -> Unit) {
        this.selectDateHandle = handel
    }

    fun bindInputText(handler: (FilterItemTextModel) -> Unit) {
        this.inputTextHandler = handler
    }
}
