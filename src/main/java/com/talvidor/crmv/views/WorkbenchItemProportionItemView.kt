/*
 * Displays one proportion entry as a number, a title and a subtitle that carries a trend arrow and
 * color. Either constructor inflates the layout, caches the three text views and wires a click
 * area. setModel fills the texts and stores the model, and bindSelect stores the callback. A click
 * passes the stored model to that callback only once both have been set.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.WorkbenchItemProportionModel

class WorkbenchItemProportionItemView : RelativeLayout {
    private var numberTextView: TextView? = null
    private var titleTextView: TextView? = null
    private var subtitleTextView: TextView? = null

    /**
     * The click listener reads this field when the click happens, so it reports the most recent
     * setModel call.
     */
    private var model: WorkbenchItemProportionModel.ItemModel? = null
    private var selectHandel: ((WorkbenchItemProportionModel.ItemModel) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.workbench_item_proportion_item_view, this)
        // The as? cast leaves the field null if the id is absent or not a TextView, and later ?.
        // calls then skip that text.
        numberTextView = findViewById<View>(R.id.number_text_view) as? TextView
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        subtitleTextView = findViewById<View>(R.id.subtitle_text_view) as? TextView

        val onClickView = findViewById<View>(R.id.on_click_view)

        onClickView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Both fields are read at click time, so setModel and bindSelect may come in
                // either order.
                val model = this@WorkbenchItemProportionItemView.model
                if (model != null) {
                    val selectHandel = this@WorkbenchItemProportionItemView.selectHandel
                    if (selectHandel != null) selectHandel(model)
                }
            }
        })
    }

    fun setModel(model: WorkbenchItemProportionModel.ItemModel) {
        this.model = model

        numberTextView?.text = model.number
        titleTextView?.text = model.title

        // For subtitle "12%" with isUp false, the view shows "12%↓" in red; with isUp true it
        // shows "12%↑" in blue.
        if (model.isUp) {
            subtitleTextView?.text = model.subtitle + "↑"
            subtitleTextView?.setTextColor(Color.BLUE)
        } else {
            subtitleTextView?.text = model.subtitle + "↓"
            subtitleTextView?.setTextColor(Color.RED)
        }
    }

    /**
     * Replaces any earlier handler, so each view keeps a single callback.
     */
    fun bindSelect(handle: ((WorkbenchItemProportionModel.ItemModel) -> Unit)) {
        this.selectHandel = handle
    }
}
