/*
 * Draws a filter card with a title, a grid of preset option buttons and a start/end custom-date
 * row, all driven by a FilterItemDateRangeModel. The first setModel call builds the child views.
 * Every setModel call then repaints option colors and date text from the model. Tapping an option
 * or a date field clears the model's selection, sets one option and calls setModel again to
 * redraw. Date taps also call the handler given to bindSelectDate, passing true for the start
 * field and false for the end field. Sizes and margins are worked out as dp values and turned into
 * pixels by getPxi.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.toStringOfYMDPattern
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.FilterItemDateRangeModel

class FilterDateRangeItem : RelativeLayout {

    private var titleTextView : TextView? = null
    private var contentLayout : RelativeLayout? = null

    private var startDateTextView: TextView? = null
    private var endDateTextView: TextView? = null

    private var selectDateHandle : ((Boolean)->Unit)? = null

    private val optionViewList: MutableList<TextView> = mutableListOf()

    private var model: FilterItemDateRangeModel? = null

    /**
     * Read only while buildOptionView lays out the views, so changing it after the first setModel
     * does not move existing views.
     */
    var contentWidth: Float = (DeviceHelper.getWidth(context) - 40).toFloat()

    private val optionWidth: Float
        get() {
            // Four columns with three 10dp gaps between them; a contentWidth of 340 gives (340 -
            // 30) / 4 = 77.5dp per option.
            return (contentWidth - 30) / 4
        }
    private val optionHeight: Float = 30f


    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.filter_date_range_item, this)
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        contentLayout = findViewById<View>(R.id.content_layout) as? RelativeLayout
    }

    private fun buildOptionView() {
        contentLayout?.removeAllViews()
        optionViewList.clear()
        model?.optionList?.mapIndexed { index, optionModel ->
            val optionTextView = TextView(context)
            optionTextView.text = optionModel.text
            optionTextView.textSize = 12f
            optionTextView.gravity = Gravity.CENTER
            val layoutParams = LayoutParams(getPxi(optionWidth), getPxi(optionHeight))
            // index % 4 picks the column and index / 4 the row; index 5 lands in column 1, row 1,
            // giving a left margin of 87.5dp and a top margin of 40dp when the option width is
            // 77.5dp.
            layoutParams.leftMargin = getPxi(((optionWidth + 10) * (index % 4 )).toFloat())
            layoutParams.topMargin = getPxi((( optionHeight + 10) * (index / 4)).toFloat())
            contentLayout?.addView(optionTextView, layoutParams)
            optionViewList.add(optionTextView)
            optionTextView.setOnClickListener {
                optionClickEvent(index)
            }
        }
        startDateTextView = TextView(context)
        startDateTextView?.textSize = 12f
        startDateTextView?.gravity = Gravity.CENTER
        startDateTextView?.setBackgroundResource(R.drawable.filter_item_option_normal_shape)
        val layoutParams = LayoutParams(getPxi(optionWidth*2), getPxi(optionHeight))
        // The date row takes row index 3, with a top margin of (30 + 10) * 3 = 120dp, so it sits
        // under presets 0 to 11.
        layoutParams.topMargin = getPxi((( optionHeight + 10) * 3).toFloat())
        contentLayout?.addView(startDateTextView, layoutParams)
        startDateTextView?.setOnClickListener {
            customDateClickEvent(true)
        }

        val lineView = View(context)
        lineView.setBackgroundColor(resources.getColor(R.color.normal_split_line_color))
        val lineView_layoutParams = LayoutParams(getPxi(10f), getPxi(1f))
        // 120dp plus half of 30dp gives 135dp, which puts the 1dp dash level with the middle of
        // the two date fields; CENTER_HORIZONTAL places it in the gap between them.
        lineView_layoutParams.topMargin = getPxi((( optionHeight + 10) * 3).toFloat() + optionHeight * 0.5f)
        lineView_layoutParams.addRule(CENTER_HORIZONTAL)
        contentLayout?.addView(lineView, lineView_layoutParams)

        endDateTextView = TextView(context)
        endDateTextView?.textSize = 12f
        endDateTextView?.gravity = Gravity.CENTER
        endDateTextView?.setBackgroundResource(R.drawable.filter_item_option_normal_shape)
        val endDateTextView_layoutParams = LayoutParams(getPxi(optionWidth*2), getPxi(optionHeight))
        endDateTextView_layoutParams.topMargin = getPxi((( optionHeight + 10) * 3).toFloat())
        endDateTextView_layoutParams.addRule(ALIGN_PARENT_RIGHT)
        contentLayout?.addView(endDateTextView, endDateTextView_layoutParams)
        endDateTextView?.setOnClickListener {
            customDateClickEvent(false)
        }
    }

    fun setModel(model: FilterItemDateRangeModel) {
        this.model = model
        // Views are built only once, so a later model with more options keeps the old grid, and
        // the size check inside the loop skips the extra entries.
        if (optionViewList.isEmpty() || startDateTextView == null || endDateTextView == null) {
            buildOptionView()
        }
        titleTextView?.text = model.title
        model.optionList.forEachIndexed { index, optionModel ->
            if (optionViewList.size > index) {
                optionViewList[index].setTextColor((if (optionModel.isSelected) resources.getColor(R.color.filter_item_option_text_selected_color) else Color.BLACK))
                optionViewList[index].setBackgroundResource(if (optionModel.isSelected) R.drawable.filter_item_option_selected_shape else R.drawable.filter_item_option_normal_shape)
            }
        }
        // A null date shows the placeholder text from LanguagesHelper, and the next line draws it
        // in the placeholder color instead of black.
        startDateTextView?.text = model.startDate?.toStringOfYMDPattern() ?: LanguagesHelper.searchStartDate
        startDateTextView?.setTextColor((if (model.startDate != null) Color.BLACK else resources.getColor(R.color.filter_item_custom_date_placeholder_color)))
        endDateTextView?.text = model.endDate?.toStringOfYMDPattern() ?: LanguagesHelper.searchEndDate
        endDateTextView?.setTextColor((if (model.endDate != null) Color.BLACK else resources.getColor(R.color.filter_item_custom_date_placeholder_color)))
    }

    fun bindSelectDate(handel: (Boolean) -> Unit) {
        this.selectDateHandle = handel
    }

    private fun optionClickEvent(index: Int) {
        // Clears every option first so that at most the tapped one ends up selected, then calls
        // setModel on the same model to repaint.
        this.model?.emptySelectedOptions()
        model?.selectOption(index, model?.optionList?.get(index)?.isSelected != true)
        model?.let {
            setModel(it)
        }
    }

    private fun customDateClickEvent(isStart: Boolean) {
        // The handler runs before the model changes. get(11) needs optionList to hold at least 12
        // entries, and option 11 is the one toggled for either date field.
        selectDateHandle?.invoke(isStart)
        this.model?.emptySelectedOptions()
        model?.selectOption(11, model?.optionList?.get(11)?.isSelected != true)
        model?.let {
            setModel(it)
        }
    }

    /**
     * Turns a dp amount into whole pixels for the current device through DeviceHelper.
     */
    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }
}
