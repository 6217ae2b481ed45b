package com.talvidor.crmv.views

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet

/**
 * Root layout that tells its listener when the soft keyboard opens or closes. With adjustResize
 * the window shrinks by the keyboard's height when it opens and grows back when it closes, so a
 * height change of more than a quarter of the old height is taken as the keyboard.
 */
class ListenerKeyboardConstraintLayout : ConstraintLayout {

    var onKeyboardListener: OnKeyboardListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (oldh == 0 || w != oldw) return
        val threshold = oldh / 4
        if (oldh - h > threshold) {
            onKeyboardListener?.popUpKeyboard()
        } else if (h - oldh > threshold) {
            onKeyboardListener?.pickUpKeyboard()
        }
    }

    interface OnKeyboardListener {
        fun popUpKeyboard()
        fun pickUpKeyboard()
    }
}
