/*
 * Shows an empty-list placeholder with a localized title and an optional column of action buttons
 * built from OperationModel entries. setOperationList rebuilds the buttons on each call, and
 * tapping a button hands its OperationModel to the handler set by bindOperation.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper

class ListEmptyView : LinearLayout {
    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private var operationsLayout: LinearLayout? = null
    private var operationList: List<OperationModel> = listOf()

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.list_empty_view, this)
        operationsLayout = findViewById(R.id.operations_layout) as? LinearLayout
        var titleTextView = findViewById(R.id.title_text_view) as? TextView
        titleTextView?.text = LanguagesHelper.uiListEmptyViewEmptyRecord
    }

    fun setOperationList(operationList: List<OperationModel>) {
        this.operationList = operationList
        // Clearing first means repeated calls replace the buttons rather than adding to them.
        operationsLayout?.removeAllViews()
        for (i in 0 until operationList.size) {
            var model = operationList[i]
            var btn = TextView(context)
            btn.background = resources.getDrawable(R.drawable.list_empty_operation_shape)
            btn.text = model.text
            btn.gravity = Gravity.CENTER
            btn.textSize = 17f
            btn.setTextColor(Color.WHITE)
            // The tag stores the button's list position, which the click listener reads back to
            // pick the model.
            btn.tag = i
            var params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (pxi(50f)))
            params.leftMargin = pxi(30f)
            params.rightMargin = pxi(30f)
            // Only buttons after the first get a 30 dp top gap. With three operations, the gaps
            // fall before the second and third buttons, and every button is 50 dp tall with 30 dp
            // side margins.
            if (i != 0) {
                params.topMargin = pxi(30f)
            }
            operationsLayout?.addView(btn, params)
            btn.setOnClickListener {
                var index = it.tag as? Int
                if (index != null) {
                    // The bounds check uses the list captured for this call, so an index past its
                    // end is ignored instead of throwing.
                    if (operationList.size > index) {
                        var item = operationList[index]
                        operationHandle?.invoke(item)
                    }
                }
            }
        }
    }

    private var operationHandle: ((OperationModel) -> Unit)? = null
    fun bindOperation(handle: (OperationModel) -> Unit) {
        operationHandle = handle
    }

    /**
     * Converts dp to whole pixels through DeviceHelper.getPixel, using this view's context.
     */
    private fun pxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }
}
