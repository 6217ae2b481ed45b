package com.talvidor.crmv.easeui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.talvidor.crmv.helper.DeviceHelper

/**
 * A header row of the contact list: a round icon and the entry's name (e.g. the group-chat entry).
 */
class ContactItemView : LinearLayout {

    private val nameTextView: TextView

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = DeviceHelper.getPixel(context, 10f)
        setPadding(padding, padding, padding, padding)
        isClickable = true

        val iconView = android.view.View(context)
        iconView.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#4CAF50"))
        }
        val iconSize = DeviceHelper.getPixel(context, 40f)
        addView(iconView, LayoutParams(iconSize, iconSize))

        nameTextView = TextView(context)
        nameTextView.setPadding(padding, 0, 0, 0)
        addView(nameTextView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun setName(name: String) {
        nameTextView.text = name
    }
}
