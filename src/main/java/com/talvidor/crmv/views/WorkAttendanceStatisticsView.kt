/*
 * Shows attendance statistics as a header above an expandable list. Top-level rows open to show
 * sub-rows, and a sub-row can lead to a calendar. setModel stores a WorkAttendanceStatisticsModel
 * and builds a new adapter over its showItems. Tapping a top-level row that has sub-items toggles
 * it, asks the model for the rows that should now be visible, and swaps them into the adapter.
 * Calendar requests go to the bindEnterCalendar callback, with null from the header's right button
 * or with the tapped sub-row's date.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.WorkAttendanceNormalHeaderModel
import com.talvidor.crmv.viewModels.WorkAttendanceStatisticsModel
import com.talvidor.crmv.viewModels.WorkAttendanceStatisticsNormalModel
import java.util.Date

/**
 * 考勤统计
 */
class WorkAttendanceStatisticsView : RelativeLayout {

    private var headerView: WorkAttendanceNormalHeaderView? = null
    private var listView: ListView? = null

    private var listAdapter: ItemAdapter? = null

    private var model: WorkAttendanceStatisticsModel? = null

    /**
     * Starts as true, becomes false on every setModel, and becomes true again only through
     * resetIsRefreshItems. This class only exposes the flag and never reads it.
     */
    public var isRefreshItems = true
        private set

    private var enterCalendarHandle: ((Date?) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.work_attendance_statistics_view, this)

        headerView = findViewById<View>(R.id.header_view) as? WorkAttendanceNormalHeaderView
        headerView?.bindRight {
            enterCalendarHandle?.invoke(null)
        }

        listView = findViewById<View>(R.id.list_view) as? ListView
        listView?.setOnItemClickListener { _, _, position, _ ->
            listAdapter?.getItem(position)?.let { item ->
                if (!item.isSubItem && item.haveSubItem) {
                    item.subItemSwitch()

                    // The model rebuilds the visible rows after the toggle. If it returns null,
                    // the list keeps its previous rows.
                    model?.getShowItems(item)?.let {
                        listAdapter?.setModelList(it)
                    }
                } else if (item.isSubItem && item.intoCalendarEnable) {
                    enterCalendarHandle?.invoke(item.subItemDate)
                }
            }
        }
    }

    fun setHeaderModel(model: WorkAttendanceNormalHeaderModel) {
        headerView?.setModel(model)
    }

    fun setModel(model: WorkAttendanceStatisticsModel) {
        isRefreshItems = false

        this.model = model

        model.showItems.let {
            // Every call replaces the adapter instead of updating the old one.
            listAdapter = ItemAdapter(context, it)
            listView?.adapter = listAdapter
        }
    }

    fun resetIsRefreshItems() {
        isRefreshItems = true
    }

    fun bindEnterCalendar(handle: (Date?) -> Unit) {
        enterCalendarHandle = handle
    }

    /**
     * Row adapter whose list can be swapped through setModelList without building a new adapter.
     */
    private class ItemAdapter(context: Context,
                             private var modelList: MutableList<WorkAttendanceStatisticsNormalModel>) :
            ArrayAdapter<WorkAttendanceStatisticsNormalModel>(context, 0, modelList) {

        private data class ViewHolder(val titleTextView: TextView?,
                                      val valueTextView: TextView?,
                                      val rightImageView: ImageView?)

        /**
         * Count and item are read from modelList instead of the base class. setModelList replaces
         * this field, while ArrayAdapter keeps the list it was constructed with.
         */
        override fun getCount(): Int {
            return modelList.size
        }

        override fun getItem(position: Int): WorkAttendanceStatisticsNormalModel {
            return modelList[position]
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var rowView = convertView
            var viewHolder: ViewHolder? = convertView?.let { it.tag as? ViewHolder }

            // A new row is inflated and its views are looked up whenever there is no recycled row
            // or the recycled row's tag is not a ViewHolder.
            if (rowView == null || viewHolder == null) {
                rowView = LayoutInflater.from(context)
                        .inflate(R.layout.work_attendance_statistics_normal_item, parent, false)!!

                viewHolder = ViewHolder(rowView.findViewById<View>(R.id.title_text_view) as? TextView,
                        rowView.findViewById<View>(R.id.value_text_view) as? TextView,
                        rowView.findViewById<View>(R.id.right_image_view) as? ImageView)
            }

            val model = getItem(position)

            // Visibility is set both ways on every bind, so a reused row never keeps the value or
            // arrow from a different kind of item.
            viewHolder.valueTextView?.visibility = if (model.isSubItem) View.GONE else View.VISIBLE
            viewHolder.rightImageView?.visibility = if (model.isSubItem) View.GONE else View.VISIBLE

            if (!model.isSubItem) {
                rowView.setBackgroundColor(Color.WHITE)
                viewHolder.titleTextView?.text = model.title
                viewHolder.valueTextView?.text = model.valueText
                // An expanded row shows its value in blue with an up arrow, and a collapsed row
                // shows it in gray with a down arrow.
                viewHolder.valueTextView?.setTextColor(if (model.openSubItem) Color.rgb(64, 175, 252) else Color.GRAY)
                viewHolder.rightImageView?.setImageResource(if (model.openSubItem) R.mipmap.arrow_top_blue else R.mipmap.arrow_bottom_gray)
            } else {
                rowView.setBackgroundColor(Color.rgb(247, 247, 247))
                // Sub-rows sit on a light gray background and show only the title, indented by
                // five leading spaces.
                viewHolder.titleTextView?.text = "     ${model.subItemText}"
            }

            return rowView
        }

        /**
         * Uses the caller's list directly without copying it, then redraws the rows.
         */
        fun setModelList(modelList: MutableList<WorkAttendanceStatisticsNormalModel>) {
            this.modelList = modelList
            notifyDataSetChanged()
        }
    }
}
