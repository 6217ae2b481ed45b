/*
 * Lists MyFileRecordModel entries with one MyFileRecordItemView per row. Rows are read from a
 * private copy, modelList. setModelList replaces that copy and updateModel edits it by index, and
 * both then refresh the list.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.talvidor.crmv.viewModels.MyFileRecordModel
import com.talvidor.crmv.views.MyFileRecordItemView

class MyFileListAdapter(context: Context, objects: List<MyFileRecordModel>) : ArrayAdapter<MyFileRecordModel>(context, 0, objects) {

    private var modelList: MutableList<MyFileRecordModel>  = objects.toMutableList()

    override fun getCount(): Int {
        return modelList.size
    }

    override fun getItem(position: Int): MyFileRecordModel {
        return modelList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        // convertView is reused only when it is already a MyFileRecordItemView; otherwise a new
        // one is built.
        val itemView = convertView as? MyFileRecordItemView ?: MyFileRecordItemView(context)
        itemView.setModel(getItem(position))
        return itemView
    }

    fun setModelList(modelList: List<MyFileRecordModel>) {
        // Copies the list, so later changes to the caller's list are not displayed until this is
        // called again.
        this.modelList = modelList.toMutableList()
        notifyDataSetChanged()
    }

    fun updateModel(model: MyFileRecordModel, position: Int) {
        // Out-of-range positions are dropped silently. For example, with 2 records, a position of
        // 2 or more leaves the list unchanged and triggers no refresh.
        if (modelList.count() <= position) return
        this.modelList[position] = model
        notifyDataSetChanged()
    }
}
