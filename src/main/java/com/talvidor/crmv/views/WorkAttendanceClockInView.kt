/*
 * Builds a clock-in screen from a header and a list of node models. Each activated node becomes an
 * operation row with clock-in and location actions, and each other node becomes a row with
 * supplement and update actions. The bind methods only store callbacks, and setNodeModelList
 * copies them into a new adapter. So bindings must be made before that call to reach the rows.
 * Location info lives on the adapter, survives list replacement and reaches rows through
 * notifyDataSetChanged.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.RelativeLayout

import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.WorkAttendanceClockInNodeModel
import com.talvidor.crmv.viewModels.WorkAttendanceNormalHeaderModel

class WorkAttendanceClockInView : RelativeLayout {
    /**
     * Public, and also set by bindUpdateClockIn. Like the private handlers, it is read only when
     * setNodeModelList builds an adapter, so a later change does not reach the current adapter.
     */
    var updateClockInHandle: ((WorkAttendanceClockInNodeModel) -> Unit)? = null

    private var headerView: WorkAttendanceNormalHeaderView? = null
    private var listView: ListView? = null
    private var listAdapter: NodeAdapter? = null

    /**
     * These are kept on the view rather than only on the adapter, because the adapter is replaced
     * on every list update and they must be copied into each new one.
     */
    private var clockInHandle: ((WorkAttendanceClockInNodeModel) -> Unit)? = null
    private var refreshLocationHandle: (() -> Unit)? = null
    private var showLocationHandle: (() -> Unit)? = null
    private var supplementClockInHandle: ((WorkAttendanceClockInNodeModel) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(ctx: Context) {
        LayoutInflater.from(ctx).inflate(R.layout.work_attendance_clock_in_view, this)
        headerView = findViewById<View>(R.id.header_view) as? WorkAttendanceNormalHeaderView
        listView = findViewById<View>(R.id.list_view) as? ListView
    }

    fun setHeaderModel(model: WorkAttendanceNormalHeaderModel) {
        headerView?.setModel(model)
    }

    fun setNodeModelList(modelList: MutableList<WorkAttendanceClockInNodeModel>) {
        // The old adapter's location info is carried into the new one so that a list refresh keeps
        // the last known location. On the first call there is no adapter, so this stays null.
        val previousLocationInfo = listAdapter?.locationInfo
        listAdapter = NodeAdapter(context, 0, modelList)
        listAdapter?.locationInfo = previousLocationInfo

        listAdapter?.clockInHandle = clockInHandle
        listAdapter?.refreshLocationHandle = refreshLocationHandle
        listAdapter?.showLocationHandle = showLocationHandle
        listAdapter?.supplementClockInHandle = supplementClockInHandle
        listAdapter?.updateClockInHandle = updateClockInHandle

        listView?.adapter = listAdapter
    }

    /**
     * If no list has been set yet, listAdapter is null and this call has no effect.
     * notifyDataSetChanged rebuilds the visible rows so that activated rows pick up the new info.
     */
    fun setLocationInfo(info: WorkAttendanceClockInOperationItemView.LocationInfo) {
        listAdapter?.locationInfo = info
        listAdapter?.notifyDataSetChanged()
    }

    fun bindClockIn(handle: (WorkAttendanceClockInNodeModel) -> Unit) {
        this.clockInHandle = handle
    }

    fun bindRefreshLocation(handle: () -> Unit) {
        this.refreshLocationHandle = handle
    }

    fun bindShowLocation(handle: () -> Unit) {
        this.showLocationHandle = handle
    }

    fun bindSupplementClockIn(handel: (WorkAttendanceClockInNodeModel) -> Unit) {
        this.supplementClockInHandle = handel
    }

    fun bindUpdateClockIn(handel: (WorkAttendanceClockInNodeModel) -> Unit) {
        this.updateClockInHandle = handel
    }

    /**
     * Chooses the row type per item from isActivated and forwards each row's actions to the
     * handler fields it holds.
     */
    private class NodeAdapter : ArrayAdapter<WorkAttendanceClockInNodeModel> {
        constructor(context: Context, resource: Int, objects: MutableList<WorkAttendanceClockInNodeModel>) :
                super(context, resource, objects)

        var locationInfo: WorkAttendanceClockInOperationItemView.LocationInfo? = null
        var clockInHandle: ((WorkAttendanceClockInNodeModel) -> Unit)? = null
        var refreshLocationHandle: (() -> Unit)? = null
        var showLocationHandle: (() -> Unit)? = null
        var supplementClockInHandle: ((WorkAttendanceClockInNodeModel) -> Unit)? = null
        var updateClockInHandle: ((WorkAttendanceClockInNodeModel) -> Unit)? = null

        /**
         * A new row view is built on every call, with convertView unused.
         * hideTopVerticalLine(position == 0) hides the top line only on the first row: for
         * position 0 it gets true, for position 3 false.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val model = getItem(position)
            // A missing item yields an empty placeholder view, so the list still gets a View.
            if (model == null) {
                return View(context)
            }

            if (model.isActivated) {
                val clockInOperationItemView = WorkAttendanceClockInOperationItemView(context)
                clockInOperationItemView.setModel(model)
                clockInOperationItemView.hideTopVerticalLine(position == 0)

                // The location is applied only when known. With null, the row keeps whatever its
                // own default is.
                locationInfo?.let {
                    clockInOperationItemView.setLocationInfo(it)
                }

                // The lambdas read the adapter's handler fields at click time, so a null handler
                // makes the tap do nothing rather than fail.
                clockInOperationItemView.bindClockIn {
                    clockInHandle?.invoke(it)
                }
                clockInOperationItemView.bindRefreshLocation {
                    refreshLocationHandle?.invoke()
                }
                clockInOperationItemView.bindShowLocation {
                    showLocationHandle?.invoke()
                }

                return clockInOperationItemView
            } else {
                val clockInNodeItemView = WorkAttendanceClockInNodeItemView(context)
                clockInNodeItemView.setModel(model)
                clockInNodeItemView.hideTopVerticalLine(position == 0)

                // Inactive rows expose only supplement and update actions. They never receive
                // location info.
                clockInNodeItemView.bindSupplementClockIn {
                    supplementClockInHandle?.invoke(it)
                }

                clockInNodeItemView.bindUpdateClockIn {
                    updateClockInHandle?.invoke(it)
                }

                return clockInNodeItemView
            }
        }
    }
}
