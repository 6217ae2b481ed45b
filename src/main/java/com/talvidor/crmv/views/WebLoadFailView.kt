/*
 * Shows a message and a reload button, for when a web page fails to load. Both texts come from
 * LanguagesHelper when the view is inflated. A tap on the button is forwarded to the handler
 * registered with bindReload.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

/**
 * Describe: 这是一个网页加载失败显示的页面
 */
class WebLoadFailView : ConstraintLayout {

    private var reloadHandler: (() -> Unit)? = null

    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    /**
     * All three constructors inflate the same layout through initLayout.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        this.initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.main_load_fail_view, this)
        val textView = this.findViewById<TextView>(R.id.text_view)
        // The texts are read only here, so they stay as they were when this view was created.
        textView.text = LanguagesHelper.hintWebViewLoadFail
        val reloadBtn = this.findViewById<Button>(R.id.reload_btn)
        reloadBtn.text = LanguagesHelper.operationReload
        // A tap before bindReload is called does nothing.
        reloadBtn.setOnClickListener {
            this.reloadHandler?.invoke()
        }
    }

    /**
     * Replaces any earlier handler.
     */
    fun bindReload(handler: () -> Unit) {
        this.reloadHandler = handler
    }

}
