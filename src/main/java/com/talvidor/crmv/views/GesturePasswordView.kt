/*
 * Wraps a pattern-lock grid with a title and two text links, one for a forgotten gesture and one
 * for changing account. When the user finishes drawing, the library calls onComplete, which joins
 * the hit cell indices into a string, runs it through toMD5 and passes the result to the handler
 * set by bindCompleteGesture. Each link forwards its taps to its own bound handler, and the links'
 * visibility is only switched on through isUnlock. The view registers itself as the grid's
 * listener in initLayout, so handlers can be bound any time before the user draws or taps.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.github.ihsg.patternlocker.OnPatternChangeListener
import com.github.ihsg.patternlocker.PatternLockerView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.toMD5

class GesturePasswordView : ConstraintLayout, OnPatternChangeListener {
    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initLayout(context)
    }

    private var titleTextView: TextView? = null
    private var gestureLockView: PatternLockerView? = null
    private var forgetGestureTextView: TextView? = null
    private var changeAccountTextView: TextView? = null

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.gesture_password_view, this)
        titleTextView = findViewById(R.id.title_text_view) as? TextView
        gestureLockView = findViewById(R.id.gesture_lock_view) as? PatternLockerView
        forgetGestureTextView = findViewById(R.id.forget_gesture_text_view) as? TextView
        changeAccountTextView = findViewById(R.id.change_account_text_view) as? TextView
        gestureLockView?.setOnPatternChangedListener(this)
        forgetGestureTextView?.setOnClickListener {
            forgetGestureHandle?.invoke()
        }

        changeAccountTextView?.setOnClickListener {
            changeAccountHandle?.invoke()
        }
        forgetGestureTextView?.text= LanguagesHelper.uiGesturePasswordForgetGesture
        changeAccountTextView?.text= LanguagesHelper.uiGesturePasswordChangeAccount
    }

    /**
     * textColor defaults to black, so a caller that set another color has to pass a color again to
     * change it back.
     */
    fun setTitle(text: String, textColor: Int = Color.BLACK) {
        titleTextView?.text = text
        titleTextView?.setTextColor(textColor)
    }

    private var completeGestureHandle: ((String) -> Unit)? = null
    fun bindCompleteGesture(handle: (String) -> Unit) {
        completeGestureHandle = handle
    }

    private var forgetGestureHandle: (() -> Unit)? = null
    fun bindForgetGesture(handle: () -> Unit) {
        forgetGestureHandle = handle
    }

    /**
     * Setting true makes both links visible. Setting false only stores the flag and leaves their
     * visibility as it was.
     */
    var isUnlock: Boolean = false
        set(value) {
            field = value
            if (value) {
                forgetGestureTextView?.visibility = View.VISIBLE
                changeAccountTextView?.visibility = View.VISIBLE
            }
        }

    private var changeAccountHandle: (() -> Unit)? = null
    fun bindChangeAccount(handle: () -> Unit) {
        changeAccountHandle = handle
    }

    override fun onChange(view: PatternLockerView, hitIndexList: List<Int>) {

    }

    override fun onClear(view: PatternLockerView) {

    }

    /**
     * Indices are appended in the order they were hit, so [0, 1, 2, 5] becomes "0125", and the
     * same cells drawn in another order give a different string. If toMD5 returns null, the raw
     * digit string is passed instead.
     */
    override fun onComplete(view: PatternLockerView, hitIndexList: List<Int>) {
        var patternStr: String = ""
        for (item in hitIndexList) {
            patternStr = patternStr + item.toString()
        }
        completeGestureHandle?.invoke(patternStr.toMD5() ?: patternStr)
    }

    override fun onStart(view: PatternLockerView) {

    }
}
