/*
 * Shows one shift as two item views, one for going to work and one for going off work, both fed
 * from the same shift model. initLayout binds each child's three actions to closures. On a click,
 * each closure forwards the stored model plus true for the go-to-work child or false for the
 * go-off-work child. setModel stores the model and builds one item model per child. The outer bind
 * methods only store the callbacks these closures call.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.SchedulingAttendanceShiftsItemModel
import com.talvidor.crmv.viewModels.SchedulingAttendanceShiftsModel

class SchedulingAttendanceShiftsView : RelativeLayout {
	/**
	 * One callback per action is shared by both children. The boolean tells the receiver which
	 * child was tapped.
	 */
	private var clockInHandle: ((model: SchedulingAttendanceShiftsModel, isGoToWork: Boolean) -> Unit)? =
		null
	private var fillInRemarkHandle: ((model: SchedulingAttendanceShiftsModel, isGoToWork: Boolean) -> Unit)? =
		null
	private var showLocationHandle: ((model: SchedulingAttendanceShiftsModel, isGoToWork: Boolean) -> Unit)? =
		null

	private var titleTextView: TextView? = null
	private var goToWorkView: SchedulingAttendanceShiftsItemView? = null
	private var goOffWorkView: SchedulingAttendanceShiftsItemView? = null

	/**
	 * This holds the last model passed to setModel. The click closures read it when the click
	 * happens, so a later setModel changes what clicks report without rebinding. It stays null
	 * until setModel, and clicks before that are dropped.
	 */
	private var model: SchedulingAttendanceShiftsModel? = null

	constructor(context: Context) : super(context) {
		initLayout(context)
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		initLayout(context)
	}

	private fun initLayout(context: Context) {
		LayoutInflater.from(context).inflate(R.layout.scheduling_attendance_shifts_view, this)

		titleTextView = findViewById(R.id.title_text_view) as? TextView
		goToWorkView = findViewById(R.id.go_to_work_view) as? SchedulingAttendanceShiftsItemView
		goOffWorkView = findViewById(R.id.go_off_work_view) as? SchedulingAttendanceShiftsItemView

		// The go-to-work child always forwards true. Its clicks are ignored while no model has
		// been set.
		goToWorkView?.bindClockIn {
			if (model == null) {
				return@bindClockIn
			}
			clockInHandle?.invoke(model!!, true)
		}
		goToWorkView?.bindFillInRemark {
			if (model == null) {
				return@bindFillInRemark
			}
			fillInRemarkHandle?.invoke(model!!, true)
		}
		goToWorkView?.bindShowLocation {
			if (model == null) {
				return@bindShowLocation
			}
			showLocationHandle?.invoke(model!!, true)
		}

		// The go-off-work child mirrors the closures above but forwards false.
		goOffWorkView?.bindClockIn {
			if (model == null) {
				return@bindClockIn
			}
			clockInHandle?.invoke(model!!, false)
		}
		goOffWorkView?.bindFillInRemark {
			if (model == null) {
				return@bindFillInRemark
			}
			fillInRemarkHandle?.invoke(model!!, false)
		}
		goOffWorkView?.bindShowLocation {
			if (model == null) {
				return@bindShowLocation
			}
			showLocationHandle?.invoke(model!!, false)
		}
	}

	public fun setModel(model: SchedulingAttendanceShiftsModel) {
		// The model is stored before the children are updated, so any click after this call sees
		// the new model.
		this.model = model

		titleTextView?.text = model.shiftsName

		// The true and false passed to the item models match the flags the click closures forward
		// for the same child.
		val goToWorkModel = SchedulingAttendanceShiftsItemModel(model, true)
		goToWorkView?.setModel(goToWorkModel)

		val goOffWorkModel = SchedulingAttendanceShiftsItemModel(model, false)
		goOffWorkView?.setModel(goOffWorkModel)
	}

	/**
	 * This replaces any earlier clock-in callback. Both children report through it.
	 */
	public fun bindClockIn(handle: (model: SchedulingAttendanceShiftsModel, isGoToWork: Boolean) -> Unit) {
		clockInHandle = handle
	}

	public fun bindFillInRemark(handle: (model: SchedulingAttendanceShiftsModel, isGoToWork: Boolean) -> Unit) {
		fillInRemarkHandle = handle
	}

	public fun bindShowLocation(handle: (model: SchedulingAttendanceShiftsModel, isGoToWork: Boolean) -> Unit) {
		showLocationHandle = handle
	}
}
