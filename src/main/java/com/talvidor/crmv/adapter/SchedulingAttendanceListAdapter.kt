/*
 * Supplies SchedulingAttendanceShiftsView rows for a list of attendance shifts and routes each
 * row's clock-in, remark and location actions to handlers set on the adapter. Counts and items
 * come from the adapter's own modelList, which setModelList replaces before requesting a redraw. A
 * recycled view is reused when it is a SchedulingAttendanceShiftsView; otherwise a new one is
 * created.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.talvidor.crmv.viewModels.SchedulingAttendanceShiftsModel
import com.talvidor.crmv.views.SchedulingAttendanceShiftsView

class SchedulingAttendanceListAdapter(context: Context, objects: List<SchedulingAttendanceShiftsModel>): ArrayAdapter<SchedulingAttendanceShiftsModel>(context, 0, objects) {

    /**
     * Each handler stays null until its bind method is called, and until then the matching row
     * taps do nothing.
     */
    private var clockInHandle: ((model: SchedulingAttendanceShiftsModel, isSign: Boolean)->Unit)? = null
    private var fillInRemarkHandle: ((model: SchedulingAttendanceShiftsModel, isSign: Boolean)->Unit)? = null
    private var showLocationHandle: ((model: SchedulingAttendanceShiftsModel, isSign: Boolean)->Unit)? = null

    private var modelList: List<SchedulingAttendanceShiftsModel> = objects;

    override fun getCount(): Int {
        return modelList.size;
    }

    override fun getItem(position: Int): SchedulingAttendanceShiftsModel {
        return modelList[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView as? SchedulingAttendanceShiftsView ?: SchedulingAttendanceShiftsView(context)
        view.setModel(getItem(position))
        // These lambdas read the handler fields when the row fires its event rather than when
        // getView runs, so handlers bound after a row was built still get its events. Every
        // getView call rebinds all three on recycled rows.
        view.bindClockIn{ model, isSign -> clockInHandle?.invoke(model, isSign) }
        view.bindFillInRemark{ model, isSign -> fillInRemarkHandle?.invoke(model, isSign) }
        view.bindShowLocation{ model, isSign -> showLocationHandle?.invoke(model, isSign) }
        return view;
    }

    fun setModelList(modelList: List<SchedulingAttendanceShiftsModel>) {
        this.modelList = modelList;
        this.notifyDataSetChanged();
    }

    fun bindClockIn(handle: ((model: SchedulingAttendanceShiftsModel, isSign: Boolean)->Unit)) {
        clockInHandle = handle
    }

    fun bindFillInRemark(handle: ((model: SchedulingAttendanceShiftsModel, isSign: Boolean)->Unit)) {
        fillInRemarkHandle = handle
    }

    fun bindShowLocation(handle: ((model: SchedulingAttendanceShiftsModel, isSign: Boolean)->Unit)) {
        showLocationHandle = handle
    }



}
