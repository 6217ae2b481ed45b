package com.talvidor.crmv.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.interfaces.JSToLocalInterface
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.WebLoadFailView

/**
 * Shows the web page given as ENTER_URL (about-us, privacy policy, registration, configured
 * out-page operations and links). The page's own title becomes the screen title; a failed load
 * shows WebLoadFailView, whose reload button loads the page again. Back walks the page history
 * before it closes the screen.
 */
class WebViewActivity : Activity() {

    companion object {
        const val INTENT_EXTRA_ENTER_URL = "ENTER_URL"

        /** The name under which the page reaches JSToLocalInterface. */
        const val JS_INTERFACE_NAME = "jsToLocal"
    }

    private var titleView: CustomTitleView? = null
    private var webView: WebView? = null
    private var loadFailView: WebLoadFailView? = null

    private var enterUrl = ""
    private var isLoadFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        initInjectViews()
        initEnterData()
        initTitleView()
        initWebView()
        initLoadFailView()

        webView?.loadUrl(enterUrl)
    }

    private fun initInjectViews() {
        titleView = findViewById<CustomTitleView>(R.id.title_view)
        webView = findViewById<WebView>(R.id.web_view)
        loadFailView = findViewById<WebLoadFailView>(R.id.load_fail_view)
    }

    private fun initEnterData() {
        val url = intent.getStringExtra(INTENT_EXTRA_ENTER_URL) ?: ""
        // Configured operation pages may be given as a path on the CRM server.
        enterUrl = if (url.isEmpty() || url.contains("://")) url else UrlHelper.getNormalUrl(url.removePrefix("/"))
    }

    private fun initTitleView() {
        titleView?.setTitle("")
        titleView?.bindBack { onBackPressed() }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun initWebView() {
        val settings = webView?.settings
        settings?.javaScriptEnabled = true
        settings?.domStorageEnabled = true
        settings?.useWideViewPort = true
        settings?.loadWithOverviewMode = true

        webView?.addJavascriptInterface(jsToLocal, JS_INTERFACE_NAME)
        webView?.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                isLoadFailed = false
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only the page itself failing counts; a missing image or script does not.
                if (request.isForMainFrame) {
                    isLoadFailed = true
                }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                loadFailView?.visibility = if (isLoadFailed) View.VISIBLE else View.GONE
                webView?.visibility = if (isLoadFailed) View.GONE else View.VISIBLE
            }
        }
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                titleView?.setTitle(title ?: "")
            }
        }
    }

    private fun initLoadFailView() {
        loadFailView?.bindReload {
            loadFailView?.visibility = View.GONE
            webView?.visibility = View.VISIBLE
            if (webView?.url.isNullOrEmpty()) webView?.loadUrl(enterUrl) else webView?.reload()
        }
    }

    /**
     * The page's call back into the app: a page opened for a step of work (an out-page operation,
     * a registration) calls it when it is done, with the text to tell the user; the screen then
     * closes.
     */
    private val jsToLocal = object : JSToLocalInterface {
        override fun normalJSToLocal(param: String) {
            runOnUiThread {
                if (param.isNotEmpty()) {
                    Global.showMessage(param)
                }
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onBackPressed() {
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        webView?.destroy()
        super.onDestroy()
    }
}
