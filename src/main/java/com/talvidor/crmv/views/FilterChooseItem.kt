/*
 * Renders a titled filter group whose options are tappable text tiles in a four-column grid.
 * setModel stores the model and rebuilds the tiles only when their count no longer matches the
 * option list. It then paints each tile's text, color and background from its isSelected flag. A
 * tap changes the selection in the model and calls setModel again, so the model holds all
 * selection state.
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
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.FilterItemChooseModel

class FilterChooseItem : RelativeLayout {

    private var titleTextView: TextView? = null
    private var contentLayout: RelativeLayout? = null

    private var model: FilterItemChooseModel? = null
    /**
     * Holds the option tiles in the same order as model.optionList, so one index addresses both.
     */
    private val optionViewList = mutableListOf<TextView>()

    // 约束条件
    var contentWidth = (DeviceHelper.getWidth(context) - 40).toFloat()
    /**
     * Four columns share the width with three 10-unit gaps. With a contentWidth of 330, each
     * option is (330 - 30) / 4 = 75 wide. The value is read when tiles are built, so a new
     * contentWidth shows only after a rebuild.
     */
    private val optionWidth: Float
        get() = (this.contentWidth - 30) / 4
    private val optionHeight: Float = 30f

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.filter_choose_item, this)

        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        contentLayout = findViewById<View>(R.id.content_layout) as? RelativeLayout
    }

    private fun buildOptionView() {
        contentLayout?.removeAllViews()
        optionViewList.clear()

        // Options are laid out in a grid of four columns
        model?.optionList?.mapIndexed { index, model ->
            val optionView = TextView(context)
            optionView.text = model.text
            optionView.textSize = 12f
            optionView.gravity = Gravity.CENTER
            val optionLayoutParams = RelativeLayout.LayoutParams(getPxi(optionWidth), getPxi(optionHeight))
            optionLayoutParams.leftMargin = getPxi((index % 4) * (optionWidth + 10))
            optionLayoutParams.topMargin = getPxi((index / 4) * (optionHeight + 10))
            contentLayout?.addView(optionView, optionLayoutParams)
            optionViewList.add(optionView)
            optionView.setOnClickListener {
                optionClickEvent(index)
            }
        }
    }

    fun setModel(model: FilterItemChooseModel) {
        this.model = model

        // With an empty option list this check is true on every call, but the rebuild then adds no
        // tiles.
        if (optionViewList.isEmpty() || optionViewList.size != model.optionList.size) {
            buildOptionView()
        }

        titleTextView?.text = model.title
        model.optionList.mapIndexed { index, m ->
            if (optionViewList.size > index) {
                optionViewList[index].text = m.text
                optionViewList[index].setTextColor(if (m.isSelected)
                    resources.getColor(R.color.filter_item_option_text_selected_color)
                else
                    Color.BLACK)
                optionViewList[index].setBackgroundResource(if (m.isSelected)
                    R.drawable.filter_item_option_selected_shape
                else
                    R.drawable.filter_item_option_normal_shape)
            }
        }
    }

    private fun optionClickEvent(index: Int) {
        if (this.model?.isSingle == true) {
            this.model?.emptySelectedOptions()
        }
        // In single mode the flag is read after emptySelectedOptions, so the new state is the
        // inverse of whatever that call left.
        this.model?.selectOption(index, !(model?.optionList?.get(index)?.isSelected ?: false))

        // Re-renders from the same model; the option count is unchanged, so the tiles are
        // repainted rather than rebuilt.
        this.model?.let { setModel(it) }
    }

    private fun getPxi(dp: Float): Int {
        return DeviceHelper.getPixel(context, dp)
    }
}
