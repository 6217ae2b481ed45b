/*
 * Renders one clock-in slot of a shift. It either shows a clock-in prompt or shows the recorded
 * attendance details, with a remark prompt or a remark-done state. initLayout inflates the layout
 * into this view, caches the child views, wires their clicks to the handler fields and sets fixed
 * localized labels. setModel then decides which children are visible from the model flags. The
 * bind methods only store callbacks. Each click listener reads its handler field when the click
 * happens, so binding can happen at any time after construction, and clicks before binding do
 * nothing.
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
import com.talvidor.crmv.viewModels.SchedulingAttendanceShiftsItemModel

class SchedulingAttendanceShiftsItemView : RelativeLayout {
	/**
	 * Each handler is null until its bind method is called. It is invoked with ?. so an unbound
	 * action is silently ignored.
	 */
	private var clockInHandle: (() -> Unit)? = null
	private var fillInRemarkHandle: (() -> Unit)? = null
	private var showLocationHandle: (() -> Unit)? = null

	/**
	 * Each child reference is null if the inflated layout has no view with that id or the view has
	 * another type, because of the as? casts. Every later use is null-safe, so such views are
	 * skipped.
	 */
	private var titleTextView: TextView? = null
	private var showLocationView: View? = null
	private var atdTimeTextView: TextView? = null
	private var clockInTextView: TextView? = null
	private var atdStateTextView: TextView? = null
	private var fillInRemarkTextView: TextView? = null
	private var remarkStateTextView: TextView? = null

	constructor(context: Context) : super(context) {
		initLayout(context)
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		initLayout(context)
	}

	private fun initLayout(context: Context) {
		LayoutInflater.from(context).inflate(R.layout.scheduling_attendance_shifts_item_view, this)

		titleTextView = findViewById(R.id.title_text_view) as? TextView

		showLocationView = findViewById(R.id.show_location_view)
		// The lambda reads showLocationHandle when the click happens, not now, so a handler bound
		// after inflation still fires.
		showLocationView?.setOnClickListener { showLocationHandle?.invoke() }

		atdTimeTextView = findViewById(R.id.atd_time_text_view) as? TextView

		clockInTextView = findViewById(R.id.clock_in_text_view) as? TextView
		clockInTextView?.setOnClickListener { clockInHandle?.invoke() }

		atdStateTextView = findViewById(R.id.atd_state_text_view) as? TextView

		fillInRemarkTextView = findViewById(R.id.fill_in_remark_text_view) as? TextView
		fillInRemarkTextView?.setOnClickListener { fillInRemarkHandle?.invoke() }

		remarkStateTextView = findViewById(R.id.remark_state_text_view) as? TextView

		// These labels are set once here, and setModel never changes them.
		clockInTextView?.text = LanguagesHelper.uiSchedulingAttendanceClockIn
		fillInRemarkTextView?.text = LanguagesHelper.uiSchedulingAttendanceFillInExplain
		remarkStateTextView?.text = LanguagesHelper.uiSchedulingAttendanceCompletedExplain
	}

	public fun setModel(model: SchedulingAttendanceShiftsItemModel) {
		titleTextView?.text = model.title

		// In the attended branch, time, state and the location link are shown. Exactly one of the
		// remark prompt and the remark state is visible. For example, isDidRemark false shows the
		// fill-in prompt and hides the state.
		if (model.isDidAtd) {
			clockInTextView?.visibility = GONE
			showLocationView?.visibility = VISIBLE
			atdTimeTextView?.visibility = VISIBLE
			atdStateTextView?.visibility = VISIBLE

			atdTimeTextView?.text = model.atdTimeText
			atdStateTextView?.text = model.atdStateText
			fillInRemarkTextView?.visibility = if (model.isDidRemark) GONE else VISIBLE
			remarkStateTextView?.visibility = if (model.isDidRemark) VISIBLE else GONE
		} else {
			clockInTextView?.visibility = VISIBLE
			showLocationView?.visibility = GONE
			atdTimeTextView?.visibility = GONE
			atdStateTextView?.visibility = GONE
			fillInRemarkTextView?.visibility = GONE
			remarkStateTextView?.visibility = GONE
		}
	}

	/**
	 * This replaces any earlier clock-in handler, so only one is kept.
	 */
	public fun bindClockIn(handle: () -> Unit) {
		clockInHandle = handle
	}

	public fun bindFillInRemark(handle: () -> Unit) {
		fillInRemarkHandle = handle
	}

	public fun bindShowLocation(handle: () -> Unit) {
		showLocationHandle = handle
	}
}
