/*
 * Renders the clock-in action row of the attendance timeline, showing the model's title, the
 * current location text and a clock-in button whose background shows whether clocking in is
 * possible. Both constructors call initLayout, which looks up the children and registers listeners
 * that read state stored later by setModel and setLocationInfo. A tap on the operation area
 * reaches the bound clock-in handler only when both a model and location info are set and that
 * info allows clocking in. Taps to refresh or show the location go straight to their handlers, and
 * all handlers are read at tap time, so binding order does not matter.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.WorkAttendanceClockInNodeModel

class WorkAttendanceClockInOperationItemView: RelativeLayout {
    private var topVerticalLineView: View? = null
    private var titleTextView: TextView? = null
    private var operationLayout: RelativeLayout? = null
    private var locationTextView: TextView? = null

    private var model: WorkAttendanceClockInNodeModel? = null
    /**
     * Holds the latest value from setLocationInfo. Until that call it stays null, and clock-in
     * taps are ignored.
     */
    private var locationInfo: LocationInfo? = null
    private var showLocationHandle: (() -> Unit)? = null
    private var refreshLocationHandle: (() -> Unit)? = null
    private var clockInHandle: ((WorkAttendanceClockInNodeModel) -> Unit)? = null

    constructor(context: Context): super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        this.initLayout(context)
    }

    private fun initLayout(context: Context) {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.work_attendance_clock_in_operation_item_view, this)

        this.topVerticalLineView = this.findViewById(R.id.top_vertical_line_view)
        this.titleTextView = this.findViewById<View>(R.id.title_text_view) as? TextView
        this.operationLayout = this.findViewById<View>(R.id.operation_layout) as? RelativeLayout
        this.locationTextView = this.findViewById<View>(R.id.location_text_view) as? TextView

        // Both model and locationInfo must be present; if either is missing, the tap does nothing.
        this.operationLayout?.setOnClickListener{
            val model = this.model ?: return@setOnClickListener
            val locationInfo = this.locationInfo ?: return@setOnClickListener

            // Clocking in is only allowed inside the range or when out-of-office clock-in is permitted
            if (locationInfo.isInRange || locationInfo.isAllowOutOffice) {
                this.clockInHandle?.invoke(model)
            }
        }

        val refreshTextView = this.findViewById<View>(R.id.refresh_text_view) as? TextView
        refreshTextView?.text = LanguagesHelper.uiWorkAttendanceRefreshLocation
        refreshTextView?.setOnClickListener{
            this.refreshLocationHandle?.invoke()
        }

        // The location icon and the location text both call the same show-location handler, so
        // tapping either one behaves the same.
        val locationImageView = this.findViewById<View>(R.id.location_image_view) as? ImageView
        locationImageView?.setOnClickListener{
            this.showLocationHandle?.invoke()
        }
        this.locationTextView?.setOnClickListener {
            this.showLocationHandle?.invoke()
        }

        val operationTextView = this.findViewById<View>(R.id.operation_text_view) as? TextView
        operationTextView?.text = LanguagesHelper.uiAttendanceClockIn
    }

    fun setModel(model: WorkAttendanceClockInNodeModel) {
        this.model = model

        this.titleTextView?.text = model.title
    }

    fun setLocationInfo(info: LocationInfo) {
        this.locationInfo = info

        this.locationTextView?.text = info.locationDes
        // In range takes priority over out-of-office permission. Example: isInRange false and
        // isAllowOutOffice true gives the outside shape; both false gives the disabled shape,
        // which is the same case in which the click listener ignores taps.
        if (info.isInRange) {
            this.operationLayout?.background = this.resources.getDrawable(R.drawable.work_attendance_clock_in_operation_shape)
        }
        else if (info.isAllowOutOffice) {
            this.operationLayout?.background = this.resources.getDrawable(R.drawable.work_attendance_clock_in_outside_operation_shape)
        }
        else {
            this.operationLayout?.background = this.resources.getDrawable(R.drawable.work_attendance_clock_in_unenable_operation_shape)
        }
    }

    fun hideTopVerticalLine(isHidden: Boolean) {
        this.topVerticalLineView?.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    fun bindClockIn(handle: ((WorkAttendanceClockInNodeModel) -> Unit)) {
        this.clockInHandle = handle
    }

    fun bindRefreshLocation(handle: (() -> Unit)) {
        this.refreshLocationHandle = handle
    }

    fun bindShowLocation(handle: (() -> Unit)) {
        this.showLocationHandle = handle
    }

    /**
     * A location snapshot for setLocationInfo. isInRange decides the styling first, while the
     * click check accepts either flag.
     */
    data class LocationInfo(val locationDes: String, val isInRange: Boolean, val isAllowOutOffice: Boolean)
}
