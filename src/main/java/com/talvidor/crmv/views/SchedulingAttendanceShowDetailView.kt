/*
 * Displays the clock-in time, the clock-in location and the attendance location of one record.
 * initLayout inflates the layout, caches the three value text views, and fills the three title
 * text views once with fixed localized labels. The title views are not kept, since nothing changes
 * them later. setModel copies the model's three fields into the value views.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.SchedulingAttendanceLocationDetailModel

class SchedulingAttendanceShowDetailView : RelativeLayout {
	/**
	 * Each of these is null if the layout lacks the id or the view is not a TextView. setModel
	 * then skips that field.
	 */
	private var clockInTimeTextView: TextView? = null
	private var clockInLocationTextView: TextView? = null
	private var atdLocationTextView: TextView? = null

	constructor(context: Context) : super(context) {
		initLayout(context)
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		initLayout(context)
	}

	private fun initLayout(context: Context) {
		LayoutInflater.from(context).inflate(R.layout.scheduling_attendance_show_detail_view, this)

		clockInTimeTextView = findViewById(R.id.clock_in_time_text_view) as? TextView
		clockInLocationTextView = findViewById(R.id.clock_in_location_text_view) as? TextView
		atdLocationTextView = findViewById(R.id.atd_location_text_view) as? TextView

		(findViewById(R.id.clock_in_time_title_text_view) as? TextView)?.text =
			LanguagesHelper.uiSchedulingAttendanceClockInTimeText
		(findViewById(R.id.clock_in_location_title_text_view) as? TextView)?.text =
			LanguagesHelper.uiSchedulingAttendanceClockInLocation
		(findViewById(R.id.atd_location_title_text_view) as? TextView)?.text =
			LanguagesHelper.uiSchedulingAttendanceAtdLocation
	}

	/**
	 * This overwrites all three values on every call and changes no visibility, so it can be
	 * called repeatedly to show another record.
	 */
	public fun setModel(model: SchedulingAttendanceLocationDetailModel) {
		clockInTimeTextView?.text = model.clockInTime
		clockInLocationTextView?.text = model.clockInLocation
		atdLocationTextView?.text = model.atdLocation
	}
}
