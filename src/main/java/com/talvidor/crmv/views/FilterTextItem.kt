/*
 * A filter row that shows a model's title and current value. Tapping the value passes the bound
 * model to the handler set by bindInputText. Taps do nothing until setModel has been called.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.FilterItemTextModel

class FilterTextItem : RelativeLayout {
    private var model: FilterItemTextModel? = null

    private var titleTextView: TextView? = null
    private var valueTextView: TextView? = null

    private var inputTextHandler: ((FilterItemTextModel) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.filter_text_item, this)

        titleTextView = findViewById(R.id.title_text_view)
        valueTextView = findViewById(R.id.value_text_view)

        // Taps pass the model object itself, so changes made by the handler show here only after
        // setModel is called again.
        valueTextView?.setOnClickListener {
            model?.let {
                inputTextHandler?.invoke(it)
            }
        }
    }

    fun setModel(model: FilterItemTextModel) {
        this.model = model

        titleTextView?.text = model.title
        // The title doubles as the hint, so an empty value still shows what the filter is.
        valueTextView?.hint = model.title
        valueTextView?.text = model.valueText
    }

    fun bindInputText(handler: (FilterItemTextModel) -> Unit) {
        this.inputTextHandler = handler
    }
}
