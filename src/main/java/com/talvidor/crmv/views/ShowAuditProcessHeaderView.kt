package com.talvidor.crmv.views

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AbsListView
import android.widget.LinearLayout

import com.talvidor.crmv.helper.DeviceHelper

/**
 * List header showing the workflow diagram of an audit process in a fixed-height web view, above
 * the approval history.
 */
class ShowAuditProcessHeaderView(context: Context) : LinearLayout(context) {

    private val webView = WebView(context)

    init {
        orientation = VERTICAL
        // As a ListView header this view needs list-view layout params.
        layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        addView(webView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceHelper.getPixel(context, 300f)))
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }
}
