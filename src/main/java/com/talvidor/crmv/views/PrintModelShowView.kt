package com.talvidor.crmv.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.MyFileRecordModel

/**
 * Preview of a generated print document: the document shown through the online preview page, with
 * a "download" and a "to PDF" button below. Each button asks the host to download its file; once
 * the host reports the download, the button opens the downloaded file instead.
 */
class PrintModelShowView : LinearLayout {

    private var webView: WebView? = null
    private val buttonLayout = LinearLayout(context)
    private val downloadTextView = TextView(context)
    private val turnPDFTextView = TextView(context)

    private var fileUrl = ""
    private var downloadedModel: MyFileRecordModel? = null
    private var downloadedPDFModel: MyFileRecordModel? = null

    private var downloadHandler: ((String, Boolean) -> Unit)? = null
    private var showHandler: ((MyFileRecordModel) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout()
    }

    private fun initLayout() {
        orientation = VERTICAL
        buttonLayout.orientation = HORIZONTAL
        for (textView in listOf(downloadTextView, turnPDFTextView)) {
            textView.gravity = Gravity.CENTER
            textView.setTextColor(resources.getColor(R.color.normal_operation_color))
            buttonLayout.addView(textView, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        addView(buttonLayout, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceHelper.getPixel(context, 50f)))
        downloadTextView.setOnClickListener {
            val model = downloadedModel
            if (model != null) showHandler?.invoke(model) else downloadHandler?.invoke(fileUrl, false)
        }
        turnPDFTextView.setOnClickListener {
            val model = downloadedPDFModel
            if (model != null) showHandler?.invoke(model) else downloadHandler?.invoke(UrlHelper.getPrintModelShowPDFFileUrl(fileUrl), true)
        }
        resetButtons()
    }

    /**
     * Puts the web view above the buttons, built on the host activity.
     */
    fun initAgentWeb(activity: Activity) {
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        addView(webView, 0, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        this.webView = webView
    }

    /**
     * Shows the document at fileUrl (the server's absolute file address) through the preview page.
     */
    fun loadUrl(fileUrl: String) {
        this.fileUrl = fileUrl
        resetButtons()
        webView?.loadUrl(UrlHelper.getPrintModelShowFileUrl(fileUrl))
    }

    fun bindDownload(handler: (url: String, isTurnPDF: Boolean) -> Unit) {
        this.downloadHandler = handler
    }

    fun bindShow(handler: (MyFileRecordModel) -> Unit) {
        this.showHandler = handler
    }

    fun downloadCompleted(fileModel: MyFileRecordModel, isTurnPDF: Boolean) {
        if (isTurnPDF) {
            downloadedPDFModel = fileModel
            turnPDFTextView.text = LanguagesHelper.uiPrintModelShowPDF
        } else {
            downloadedModel = fileModel
            downloadTextView.text = LanguagesHelper.uiPrintModelShow
            Global.showMessage(LanguagesHelper.uiPrintModelDownloaded)
        }
    }

    /**
     * Empties the preview and returns both buttons to their download state.
     */
    fun reset() {
        fileUrl = ""
        webView?.loadUrl("about:blank")
        resetButtons()
    }

    private fun resetButtons() {
        downloadedModel = null
        downloadedPDFModel = null
        downloadTextView.text = LanguagesHelper.uiPrintModelDownload
        turnPDFTextView.text = LanguagesHelper.uiPrintModelTurnToPDF
    }
}
