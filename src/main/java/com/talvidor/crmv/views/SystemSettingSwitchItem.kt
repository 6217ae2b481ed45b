/*
 * Displays one settings row with a title, a toggle switch and separator lines, and reports user
 * toggles to a callback. The layout is inflated and the click listener attached once, in
 * initLayout. setModel pushes the model's state into the switch. bindSwitch registers the callback
 * that each tap then reports to.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.hyphenate.easeui.widget.EaseSwitchButton
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.SystemSettingModel

/**
 * Describe: 这是一个开关项
 */
class SystemSettingSwitchItem : RelativeLayout {

    private var topSplitLineView: View? = null
    private var titleTextView: TextView? = null
    private var switchButton: EaseSwitchButton? = null
    private var bottomSplitLineView: View? = null
    private var bottomLineView: View? = null

    /**
     * Null until bindSwitch is called. Taps before binding still flip the switch but report
     * nothing.
     */
    private var switchHandle: ((Boolean) -> Unit)? = null

    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.system_setting_switch_item, this)
        this.topSplitLineView = this.findViewById(R.id.top_split_line_view)
        this.titleTextView = this.findViewById<View>(R.id.title_text_view) as? TextView
        this.switchButton = this.findViewById<View>(R.id.switch_button) as? EaseSwitchButton
        this.bottomSplitLineView = this.findViewById(R.id.bottom_split_line_view)
        this.bottomLineView = this.findViewById(R.id.bottom_line_view)

        // The tap reads the current state, flips the switch, then reports the new state. This is
        // why isOpen is captured before the switch changes.
        this.switchButton?.setOnClickListener {
            // A missing switch counts as closed.
            val isOpen = this.switchButton?.isSwitchOpen ?: false
            if (!isOpen) {
                this.switchButton?.openSwitch()
            } else {
                this.switchButton?.closeSwitch()
            }
            // The handler receives the state after the flip. For example, a closed switch is
            // opened and the handler gets true.
            this.switchHandle?.invoke(!isOpen)
        }
    }

    fun setModel(model: SystemSettingModel) {
        this.topSplitLineView?.visibility = if (model.splitLineStyle == SystemSettingModel.SplitLineStyle.TOP || model.splitLineStyle == SystemSettingModel.SplitLineStyle.SINGLE) View.VISIBLE else View.GONE
        this.titleTextView?.text = model.title
        // setModel does not call switchHandle itself. Binding a model only sets the switch
        // position.
        if (model.isSelected) {
            this.switchButton?.openSwitch()
        } else {
            this.switchButton?.closeSwitch()
        }
        this.bottomSplitLineView?.visibility = if (model.splitLineStyle == SystemSettingModel.SplitLineStyle.TOP || model.splitLineStyle == SystemSettingModel.SplitLineStyle.MIDDLE) View.VISIBLE else View.GONE
        this.bottomLineView?.visibility = if (model.splitLineStyle == SystemSettingModel.SplitLineStyle.BOTTOM || model.splitLineStyle == SystemSettingModel.SplitLineStyle.SINGLE) View.VISIBLE else View.GONE
    }

    /**
     * Replaces any earlier handler, so a row reports to one callback at a time.
     */
    fun bindSwitch(handle: (Boolean) -> Unit) {
        this.switchHandle = handle
    }

}
