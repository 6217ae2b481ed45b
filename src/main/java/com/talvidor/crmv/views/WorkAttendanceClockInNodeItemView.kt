/*
 * Renders one clock-in record of a work-attendance timeline as a row built from an inflated
 * layout, and passes taps on its two action labels to callbacks supplied by the caller. Either
 * constructor runs initLayout, which looks up the child views and registers the click listeners
 * once. setModel then stores the model and shows or hides each part of the row from it. The
 * listeners read the stored model and handlers at tap time, so a tap does nothing until setModel
 * has been called, and a handler bound later is still used.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.WorkAttendanceClockInNodeModel
import com.talvidor.crmv.viewModels.WorkAttendanceClockInNodeModel.ClockInState

class WorkAttendanceClockInNodeItemView: RelativeLayout{
    private var topVerticalLineView: View? = null
    private var titleTextView: TextView? = null
    private var timeTextView: TextView? = null
    private var stateTextView: TextView? = null
    private var supplementTextView: TextView? = null
    private var updateClockInTextView: TextView? = null
    private var outsideOfficeTextView: TextView? = null
    private var locationTextView: TextView? = null
    private var remarkTextView: TextView? = null

    /**
     * Holds the last model given to setModel. While it is null, both click listeners return early.
     */
    private var model: WorkAttendanceClockInNodeModel? = null
    private var supplementClockInHandle: ((WorkAttendanceClockInNodeModel) -> Unit)? = null
    private var updateClockInHandle: ((WorkAttendanceClockInNodeModel) -> Unit)? = null

    constructor(context: Context): super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        this.initLayout(context)
    }

    private fun initLayout(context: Context) {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.work_attendance_clock_in_node_item_view, this)

        this.topVerticalLineView = this.findViewById(R.id.top_vertical_line_view)
        // The `as?` cast leaves the field null if the view is missing or is not a TextView. Every
        // later access uses `?.`, so that part is skipped instead of crashing.
        this.titleTextView = this.findViewById<View>(R.id.title_text_view) as? TextView
        this.timeTextView = this.findViewById<View>(R.id.time_text_view) as? TextView
        this.stateTextView = this.findViewById<View>(R.id.state_text_view) as? TextView
        this.supplementTextView = this.findViewById<View>(R.id.supplement_text_view) as? TextView
        this.updateClockInTextView = this.findViewById<View>(R.id.update_clock_in_text_view) as? TextView
        this.outsideOfficeTextView = this.findViewById<View>(R.id.outside_office_text_view) as? TextView
        this.locationTextView = this.findViewById<View>(R.id.location_text_view) as? TextView
        this.remarkTextView = this.findViewById<View>(R.id.remark_text_view) as? TextView

        // The listener looks up this.model and the handler when the tap happens rather than
        // capturing them here. A later setModel or bind call therefore takes effect without
        // registering the listener again.
        this.supplementTextView?.setOnClickListener{
            val model = this.model ?: return@setOnClickListener
            this.supplementClockInHandle?.invoke(model)
        }

        this.updateClockInTextView?.setOnClickListener{
            val model = this.model ?: return@setOnClickListener
            this.updateClockInHandle?.invoke(model)
        }

        // Both action labels get fixed text once here; setModel only switches their visibility.
        this.supplementTextView?.text = LanguagesHelper.uiWorkAttendanceApplySupplement
        this.updateClockInTextView?.text = LanguagesHelper.uiWorkAttendanceUpdateClockIn
    }

    fun setModel(model: WorkAttendanceClockInNodeModel) {
        this.model = model

        this.titleTextView?.text = model.title
        // Empty strings hide the view with GONE so the row collapses. The else branch is still
        // needed because a repeated setModel call must undo visibility left by the previous model.
        if (model.clockInTime.isNotEmpty()) {
            this.timeTextView?.visibility = View.VISIBLE
            this.timeTextView?.text = model.clockInTime
        }
        else {
            this.timeTextView?.visibility = View.GONE
        }

        // The state label appears only for LATE, LEAVE_EARLY, LACK or APPLYING; NORMAL and any
        // other state hide it.
        if (model.clockInState == ClockInState.LATE
            || model.clockInState == ClockInState.LEAVE_EARLY
            || model.clockInState == ClockInState.LACK
            || model.clockInState == ClockInState.APPLYING) {
            this.stateTextView?.visibility = View.VISIBLE
            this.stateTextView?.text = model.clockInStateText
        }
        else {
            this.stateTextView?.visibility = View.GONE
        }

        // SUPPLEMENT records show the supplement text and OUTSIDE_OFFICE records show the
        // out-of-office text; any other type hides this marker.
        if (model.atdType == WorkAttendanceClockInNodeModel.AtdType.OUTSIDE_OFFICE
            || model.atdType == WorkAttendanceClockInNodeModel.AtdType.SUPPLEMENT) {
            this.outsideOfficeTextView?.visibility = View.VISIBLE
            this.outsideOfficeTextView?.text = if (model.atdType == WorkAttendanceClockInNodeModel.AtdType.SUPPLEMENT) LanguagesHelper.uiWorkAttendanceSupplement else LanguagesHelper.uiWorkAttendanceGoOutToWorkClockIn
        }
        else {
            this.outsideOfficeTextView?.visibility = View.GONE
        }

        // The supplement action needs all three conditions: it must be enabled, the record must
        // not already be a SUPPLEMENT, and the state must be LATE, LEAVE_EARLY or LACK, so
        // APPLYING is excluded. Example: enabled, type SUPPLEMENT, state LATE gives GONE.
        this.supplementTextView?.visibility = if (model.isEnableSupplement
            && model.atdType != WorkAttendanceClockInNodeModel.AtdType.SUPPLEMENT
            && (model.clockInState == ClockInState.LATE
            || model.clockInState == ClockInState.LEAVE_EARLY
            || model.clockInState == ClockInState.LACK)) View.VISIBLE else View.GONE

        // The update action shows only on the last node whose state is NORMAL or LEAVE_EARLY.
        // Example: the last node in state LATE gives GONE, and a NORMAL node that is not last also
        // gives GONE.
        this.updateClockInTextView?.visibility = if (model.isLastNode && (model.clockInState == ClockInState.NORMAL || model.clockInState == ClockInState.LEAVE_EARLY)) View.VISIBLE else View.GONE

        if (model.locationDescription.isNotEmpty()) {
            this.locationTextView?.visibility = View.VISIBLE
            this.locationTextView?.text = model.locationDescription
        }
        else {
            this.locationTextView?.visibility = View.GONE
        }

        if (model.remark.isNotEmpty()) {
            this.remarkTextView?.visibility = View.VISIBLE
            this.remarkTextView?.text = model.remark
        }
        else {
            this.remarkTextView?.visibility = View.GONE
        }
    }

    /**
     * Passing true removes the connector line above this row with GONE; false shows it again.
     */
    fun hideTopVerticalLine(isHidden: Boolean) {
        this.topVerticalLineView?.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    fun bindSupplementClockIn(handle: ((WorkAttendanceClockInNodeModel) -> Unit)) {
        this.supplementClockInHandle = handle
    }

    fun bindUpdateClockIn(handle: ((WorkAttendanceClockInNodeModel) -> Unit)) {
        this.updateClockInHandle = handle
    }
}
