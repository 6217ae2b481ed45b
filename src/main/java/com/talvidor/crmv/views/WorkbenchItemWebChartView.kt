package com.talvidor.crmv.views

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.WorkbenchItemWebChartModel

/**
 * Workbench card holding a web page: the card title, then the page at model.url in a web view
 * model.height dp high.
 */
class WorkbenchItemWebChartView(context: Context) : LinearLayout(context) {

    private val titleView = WorkbenchItemTitleView(context)

    var webView: WebView? = WebView(context)
        private set

    /**
     * Only the last card gets 10 dp of bottom padding.
     */
    var last: Boolean = false
        set(value) {
            field = value
            setPadding(paddingLeft, paddingTop, paddingRight, if (value) DeviceHelper.getPixel(context, 10f) else 0)
        }

    var model: WorkbenchItemWebChartModel? = null
        set(value) {
            field = value
            if (value == null) return
            titleView.setModel(value.titleModel)
            webView?.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceHelper.getPixel(context, value.height))
            webView?.loadUrl(value.url)
        }

    init {
        orientation = VERTICAL
        addView(titleView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        webView?.settings?.javaScriptEnabled = true
        webView?.webViewClient = WebViewClient()
        addView(webView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
