/*
 * Shows attendance records in a list, one SchedulingAttendanceRecordView per row, backed by a
 * private mutable copy of the records. getCount and getItem read only that copy, so setModelList
 * replaces what is shown and addModelList appends to it, and each of them asks the list to redraw.
 * The screen registers remark and location callbacks with the bind methods. Every row view
 * forwards its events to them through the adapter, so the callbacks can be registered before or
 * after rows exist.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.talvidor.crmv.viewModels.SchedulingAttendanceAtdModel
import com.talvidor.crmv.viewModels.SchedulingAttendanceShiftsModel
import com.talvidor.crmv.views.SchedulingAttendanceRecordView

class SchedulingAttendanceRecordListAdapter(context: Context, objects: List<SchedulingAttendanceAtdModel>) : ArrayAdapter<SchedulingAttendanceAtdModel>(context, 0, objects) {
    /**
     * A copy, so later changes here never touch the caller's list, and the list handed to the
     * ArrayAdapter superclass is not what gets shown.
     */
    private var modelList: MutableList<SchedulingAttendanceAtdModel> = objects.toMutableList()

    private var fillInRemarkHandle: ((model: SchedulingAttendanceAtdModel, shift: SchedulingAttendanceShiftsModel, isFrontPart: Boolean) -> Unit)? = null
    fun bindFillInRemark(handle: ((model: SchedulingAttendanceAtdModel, shift: SchedulingAttendanceShiftsModel, isFrontPart: Boolean) -> Unit)) {
        fillInRemarkHandle = handle
    }

    private var showLocationHandle: ((model: SchedulingAttendanceAtdModel, shift: SchedulingAttendanceShiftsModel, isFrontPart: Boolean) -> Unit)? = null
    fun bindShowLocation(handle: ((model: SchedulingAttendanceAtdModel, shift: SchedulingAttendanceShiftsModel, isFrontPart: Boolean) -> Unit)) {
        showLocationHandle = handle
    }

    override fun getCount(): Int {
        return modelList.size
    }

    override fun getItem(position: Int): SchedulingAttendanceAtdModel {
        return modelList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view is reused only if it is a record view. Otherwise a new one is built, and
        // its events are wired just once, to closures that read the adapter's callback fields when
        // an event fires, so the current callbacks are used even if they were rebound later.
        return (convertView.takeIf { it is SchedulingAttendanceRecordView } as? SchedulingAttendanceRecordView
                ?: SchedulingAttendanceRecordView(context).apply {
                    bindFillInRemark { model, shift, isFrontPart ->
                        fillInRemarkHandle?.invoke(model, shift, isFrontPart)
                    }
                    bindShowLocation { model, shift, isFrontPart ->
                        showLocationHandle?.invoke(model, shift, isFrontPart)
                    }
                }).apply {
                    setModel(getItem(position))
                }
    }

    fun setModelList(modelList: List<SchedulingAttendanceAtdModel>) {
        // Replaces the list with a copy rather than keeping the caller's list, so appending later
        // cannot change it.
        this.modelList = modelList.toMutableList()
        this.notifyDataSetChanged()
    }

    fun addModelList(modelList: List<SchedulingAttendanceAtdModel>) {
        // Appends to the end, so earlier rows keep their positions.
        this.modelList.addAll(modelList)
        this.notifyDataSetChanged()
    }
}
