/*
 * Displays one enterprise business record as a title with two subtitle lines, filled from the
 * model's name, oper_name and reg_no. Setting isLast adds bottom padding, so the last row of a
 * list gets space beneath it.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.EnterpriseBusinessInfoListModel

class EnterpriseBusinessInfoListItemView : RelativeLayout {

    private var titleTextView: TextView? = null
    private var subtitle1TextView: TextView? = null
    private var subtitle2TextView: TextView? = null
    /**
     * True sets a 15 dp bottom padding through getPxi, and false sets it to 0. Left, top and right
     * padding are kept, so any bottom padding given to this view in XML is replaced.
     */
    var isLast: Boolean = false
        set(value) {
            setPadding(paddingLeft, paddingTop, paddingRight, if (value) getPxi(15f) else 0)

            field = value
        }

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
        LayoutInflater.from(context).inflate(R.layout.enterprise_business_info_list_item_view, this)

        titleTextView = findViewById<TextView>(R.id.title_text_view)
        subtitle1TextView = findViewById<TextView>(R.id.subtitle1_text_view)
        subtitle2TextView = findViewById<TextView>(R.id.subtitle2_text_view)
    }

    fun setModel(model: EnterpriseBusinessInfoListModel) {
        titleTextView?.text = model.name
        subtitle1TextView?.text = model.oper_name
        subtitle2TextView?.text = model.reg_no
    }

    /**
     * Passes the dp value and this view's context to DeviceHelper.getPixel and returns its Int
     * result.
     */
    private fun getPxi(dp: Float): Int {
        return DeviceHelper.getPixel(context, dp)
    }
}
