/*
 * Draws one clock-in browse card: a title, a department line, a row of weekday labels and a grid
 * of day cells for one month. setModel fills the text, then clears and rebuilds the weekday row
 * and the calendar grid from the model's item list. Cells are positioned by absolute margins
 * inside a RelativeLayout. Cells whose type is non-zero forward their item to the handler stored
 * by bindDayClick. That handler is read only when a cell is tapped, so it can be bound before or
 * after setModel.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.dateDay
import com.talvidor.crmv.extents.dateMonth
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.ClockInBrowseItemDayModel
import com.talvidor.crmv.viewModels.ClockInBrowseItemModel

class ClockInBrowseItemView : RelativeLayout {
    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context : Context, attr:AttributeSet) : super(context, attr) {
        initLayout(context)
    }

    constructor(context :Context, attr:AttributeSet, defStyle:Int) : super(context, attr, defStyle) {
        initLayout(context)
    }

    private var titleTextView:TextView? = null
    private var subtitleTextView:TextView? = null
    private var weekLayout:LinearLayout? = null
    private var calendarLayout:RelativeLayout? = null

    /**
     * Read when a day cell is tapped, not when the cell is created; while it is null, taps do
     * nothing.
     */
    private var dayClickHandler:((ClockInBrowseItemDayModel)->Unit)? = null

    private fun initLayout(context : Context) {
        LayoutInflater.from(context).inflate(R.layout.clock_in_browse_item_view, this)

        this.titleTextView = findViewById(R.id.title_text_view)
        this.subtitleTextView = findViewById(R.id.subtitle_text_view)

        this.weekLayout = findViewById(R.id.week_layout)
        this.calendarLayout = findViewById(R.id.calendar_layout)
    }

    /**
     * Can be called again on the same view, as when a list reuses it, because both builders first
     * remove the views they added last time.
     */
    fun setModel(model:ClockInBrowseItemModel) {
        this.titleTextView?.text = model.name
        // Shows the department name followed by the branch name in parentheses.
        this.subtitleTextView?.text = model.deptName + "（" + model.branchName + "）"

        this.setWeekLayout()
        this.setCalendarLayout(model)
    }

    fun bindDayClick(handler:(ClockInBrowseItemDayModel)->Unit) {
        this.dayClickHandler = handler
    }

    private fun setWeekLayout() {
        // Clearing first keeps repeated setModel calls from stacking a second row of labels.
        this.weekLayout?.removeAllViews()
        // The seven labels start with Sunday, which matches the column order produced by i % 7 in
        // setCalendarLayout.
        val weekArray = arrayListOf("周日",
                "周一",
                "周二",
                "周三",
                "周四",
                "周五",
                "周六")
        weekArray.forEach {
            val textView = TextView(context);
            textView.text = it
            textView.textSize = 13f
            textView.setTextColor(Color.BLACK)
            textView.gravity = Gravity.CENTER

            // Zero width with weight 1 splits the row into seven equal columns.
            val layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
            layoutParams.weight = 1f
            this.weekLayout?.addView(textView, layoutParams)
        }
    }

    private fun setCalendarLayout(model:ClockInBrowseItemModel) {
        this.calendarLayout?.removeAllViews()

        // The cell side in pixels; each cell is a square of this size.
        val dayWidth = getPxi(25f)
        // screen width minus padding and seven 25dp day cells, split into eight gaps
        val width = getPxi(DeviceHelper.getWidth(this.context).toFloat() - 30f - 175f)
        // Integer division, so any pixel remainder after the eight gaps is dropped.
        val horizontalMargin = width / 8
        val verticalMargin = getPxi(10f)

        val countItem = model.itemList.size
        var i = 0
        // i indexes the whole item list, including skipped items, so a day's grid slot comes from
        // its list position and not from its date.
        while(i < countItem) {
            val itemModel = model.itemList[i]
            // Items from another month than yearMonth are skipped, but they still use up a slot,
            // which leaves that cell of the grid blank.
            if (itemModel.dayDate.dateMonth() != model.yearMonth.dateMonth()) {
                ++i
                continue
            }

            val textView = TextView(context)
            textView.text = itemModel.dayDate.dateDay().toString()
            textView.textSize = 13f
            textView.setTextColor(Color.BLACK)
            textView.gravity = Gravity.CENTER

            // Type 1 gets the green shape and type 2 the red shape; any other type keeps the
            // default, empty background.
            if (itemModel.type == 1) {
                textView.background = resources.getDrawable(R.drawable.clock_in_browse_day_green_shape)
            } else if (itemModel.type == 2) {
                textView.background = resources.getDrawable(R.drawable.clock_in_browse_day_red_shape)
            }

            val layoutParams = RelativeLayout.LayoutParams(dayWidth, dayWidth)
            // Column is i % 7 and row is i / 7. Example: i = 9 gives column 2 and row 1, so left =
            // 3 gaps + 2 cells and top = 2 vertical margins + 1 cell.
            layoutParams.leftMargin = (horizontalMargin + dayWidth) * (i % 7) + horizontalMargin
            layoutParams.topMargin = (verticalMargin + dayWidth) * (i / 7) + verticalMargin
            this.calendarLayout?.addView(textView, layoutParams)

            // Only type 0 cells are left without a click listener.
            if (itemModel.type != 0) {
                textView.setOnClickListener {
                    this.dayClickHandler?.invoke(itemModel)
                }
            }

            ++i
        }
    }

    /**
     * Converts a dp value to whole pixels through DeviceHelper, using this view's context.
     */
    private fun getPxi(dp: Float):Int {
        return DeviceHelper.getPixel(this.context, dp)
    }

}
