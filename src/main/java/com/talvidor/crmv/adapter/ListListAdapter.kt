/*
 * Supplies list rows for ListListItemModel entries in one ViewModel.ListViewStyle, fixed at
 * construction. getCount and getItem read the adapter's own mutable copy, modelList, rather than
 * the list handed to ArrayAdapter. As a result, updateModelList, updateModel and resetCheck change
 * what is shown, and each of them refreshes the list afterwards. getView picks one of three item
 * view classes by style and reuses convertView only when it is already of that class.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.viewModels.ListListItemModel
import com.talvidor.crmv.views.ListListNormalItemView
import com.talvidor.crmv.views.ListListNotifyItemView
import com.talvidor.crmv.views.ListListStandardItemView

class ListListAdapter(context: Context, private val viewType: ViewModel.ListViewStyle, objects: List<ListListItemModel>) : ArrayAdapter<ListListItemModel>(context, 0, objects) {

    private var modelList: MutableList<ListListItemModel> = objects.toMutableList()
    /**
     * Set by bindItemShowContent. Only FOUR_ITEM rows invoke it, passing the content flag and the
     * row's position.
     */
    private var itemShowContentHandler: ((isContent: Boolean, position: Int) -> Unit)? = null

    override fun getCount(): Int {
        return modelList.size
    }

    override fun getItem(position: Int): ListListItemModel {
        return modelList[position]
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val item = getItem(position)

        if (viewType == ViewModel.ListViewStyle.NOTIFY_ITEM) {
            val itemView = convertView as? ListListNotifyItemView ?: ListListNotifyItemView(context)
            itemView.setModel(item)
            return itemView
        } else if (viewType == ViewModel.ListViewStyle.STANDARD_ITEM) {
            val itemView = convertView as? ListListStandardItemView ?: ListListStandardItemView(context)
            itemView.setModel(item)
            return itemView
        } else {
            val itemView = convertView as? ListListNormalItemView ?: ListListNormalItemView(context)
            itemView.setModel(item)

            // FOUR_ITEM and FIVE_ITEM both use the normal item view, with either the content
            // layout or the second layout switched on. Any other style shows the normal view as
            // setModel leaves it. Because the style is fixed per adapter, every row gets the same
            // setup.
            if (viewType == ViewModel.ListViewStyle.FOUR_ITEM) {
                itemView.visibleContentLayout(true)
                // position is captured in the closure at bind time, so the handler reports the
                // index the row had when it was last bound.
                itemView.bindItemShowContent { isContent -> itemShowContentHandler?.invoke(isContent, position) }
            } else if (viewType == ViewModel.ListViewStyle.FIVE_ITEM) {
                itemView.visibleSecondLayout(true)
            }
            return itemView
        }
    }

    fun updateModelList(modelList: List<ListListItemModel>) {
        // Takes a copy, so later edits to the caller's list are not shown until this is called
        // again.
        this.modelList = modelList.toMutableList()
        notifyDataSetChanged()
    }

    fun updateModel(model: ListListItemModel, position: Int) {
        // Positions at or past the end are ignored. For example, with 3 items a call with position
        // 3 returns without any change or refresh.
        if (modelList.count() <= position) return
        this.modelList[position] = model
        notifyDataSetChanged()
    }

    /**
     * The flags are cleared on the model objects themselves, and the copy in modelList holds the
     * same objects, so any caller holding these models sees isCheck and isSelected become false.
     */
    fun resetCheck() {
        modelList?.let { modelList ->
            for (model in modelList) {
                model.isCheck = false
                model.isSelected = false
            }
        }
        notifyDataSetChanged()
    }

    fun bindItemShowContent(handler: (isContent: Boolean, position: Int) -> Unit) {
        itemShowContentHandler = handler
    }
}
