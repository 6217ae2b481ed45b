/*
 * Lists the print templates available for one record, asks the server to generate a file for a
 * chosen template, and previews that file's URL in an embedded web view. The downloaded file is
 * saved to external storage and recorded in the local database. When an enter-get-file URL is
 * passed in, the list is skipped: the file is requested straight away and previewed. Otherwise the
 * list auto-refreshes, and tapping an item requests the file for that template. List and preview
 * swap by toggling visibility. showFile sets curModelName, which later forms part of the
 * download's file name.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.PrintModelListAdapter
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.SQLiteHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.MyFileRecordModel
import com.talvidor.crmv.viewModels.PrintModelModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.PrintModelShowView
import com.talvidor.crmv.widget.WaitDialog
import java.util.Date

class PrintModelActivity : Activity() {
    /**
     * Intent extra keys; every one is optional, and a missing extra becomes an empty string in
     * initEnterData.
     */
    companion object {
        const val INTENT_EXTRA_ENTER_TITLE = "ENTER_TITLE"
        const val INTENT_EXTRA_MODULE_ID = "MODULE_ID"
        const val INTENT_EXTRA_OBJECT_ID = "OBJECT_ID"
        const val INTENT_EXTRA_OBJECT_NAME = "OBJECT_NAME"
        const val INTENT_EXTRA_ENTER_GET_FILE_URL = "ENTER_GET_FILE_URL"
    }

    private var titleView: CustomTitleView? = null
    private var listRefreshLayout: SmartRefreshLayout? = null
    private var listView: ListView? = null
    private var showView: PrintModelShowView? = null

    private var enterTitle: String = ""
    private var moduleId: String = ""
    private var objectId: String = ""
    private var objectName: String = ""
    /**
     * Empty until showFile runs; downloadFile puts it in the saved file's name.
     */
    private var curModelName: String = ""
    /**
     * When non-empty, switches onCreate, loadFileAddress and onBackPressed to direct mode.
     */
    private var enterGetFileURL: String = ""

    /**
     * Created on the first successful list load, not in onCreate.
     */
    internal var listAdapter: PrintModelListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_print_model)
        // Views must be found before the init calls use them, and enter data must be read before
        // initTitleView, which depends on enterTitle.
        initInjectViews()
        initEnterData()
        initTitleView()
        initListView()
        initShowView()
        if(enterGetFileURL.isNotEmpty()){//自动获取文件并打开展示
            // The empty template id goes unused, because in direct mode loadFileAddress sends only
            // id and moduleId.
            loadFileAddress("") { url ->
                showFile(url, enterTitle)
            }
        }else{
            // Fires the refresh listener set in initListView, so initListView must already have
            // run.
            listRefreshLayout?.autoRefresh()
        }
    }

    private fun initInjectViews() {
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        listRefreshLayout = findViewById<View>(R.id.list_refresh_layout) as? SmartRefreshLayout
        listView = findViewById<View>(R.id.list_view) as? ListView
        showView = findViewById<View>(R.id.show_view) as? PrintModelShowView
    }

    private fun initEnterData() {
        if (intent == null) return
        enterTitle = intent.getStringExtra(INTENT_EXTRA_ENTER_TITLE) ?: ""
        moduleId = intent.getStringExtra(INTENT_EXTRA_MODULE_ID) ?: ""
        objectId = intent.getStringExtra(INTENT_EXTRA_OBJECT_ID) ?: ""
        objectName = intent.getStringExtra(INTENT_EXTRA_OBJECT_NAME) ?: ""
        enterGetFileURL = intent.getStringExtra(INTENT_EXTRA_ENTER_GET_FILE_URL) ?: ""
    }

    private fun initTitleView() {
        titleView?.setTitle(if (enterTitle.isEmpty()) LanguagesHelper.uiPrintModelModelList else enterTitle)
        titleView?.bindBack(titleViewBackHandle)
    }

    private fun initListView() {
        listRefreshLayout?.setOnRefreshListener { loadPrintModelData() }

        // The clicked item's id is sent as the printModelId, and its name becomes the preview
        // title.
        listView?.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            listAdapter?.getItem(i)?.let {
                loadFileAddress(it.id) { url ->
                    showFile(url, it.name)
                }
            }
        }
    }

    private fun initShowView() {
        showView?.initAgentWeb(this)
        showView?.bindDownload(showViewDownloadHandle)
        showView?.bindShow(showViewShowHandle)
    }

    private fun refreshListView(modelList: List<PrintModelModel>) {
        // On the first call the adapter is built from the list and then also receives
        // updateModelList with that same list; later calls only update it.
        if (listAdapter == null) {
            listAdapter = PrintModelListAdapter(this, modelList)
            listView?.adapter = listAdapter
        }
        listAdapter?.updateModelList(modelList)
    }

    private val titleViewBackHandle: () -> Unit = {
        this.onBackPressed()
    }

    override fun onBackPressed() {
        // Direct mode has no list to return to, so back closes the activity instead of hiding the
        // preview.
        if (showView != null && showView!!.visibility == View.VISIBLE && enterGetFileURL.isEmpty()) {
            titleView?.setTitle(LanguagesHelper.uiPrintModelModelList)
            showView?.reset()
            listRefreshLayout?.visibility = View.VISIBLE
            showView?.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    private fun loadPrintModelData() {
        val url = UrlHelper.getRecordUrl("printModel")
        // The same module id is sent under two key spellings.
        val params = mapOf("module_id" to moduleId, "moduleId" to moduleId)
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, data ->
            listRefreshLayout?.finishRefresh()
            if (success && data.parseBoolean("success")) {
                // Each object in the "data" array becomes one PrintModelModel.
                val modelList = data.parseJSONArray("data").toJSONList().map { PrintModelModel(it) }
                refreshListView(modelList)
            } else {
                Global.showMessage(LanguagesHelper.errorLoadPrintModelFailure)
            }
        }
    }

    internal fun loadFileAddress(printModelId: String, response: (url: String) -> Unit) {
        // Direct mode posts to the URL supplied by the caller instead of the standard file-address
        // endpoint.
        val url = if(enterGetFileURL.isEmpty()) UrlHelper.getPrintModelFileAddressUrl() else enterGetFileURL
        val params = mutableMapOf<String, String>()
        if(enterGetFileURL.isNotEmpty()){
            params["id"] = objectId
            params["moduleId"] = moduleId
        }else{
            // objectId is wrapped in brackets without quotes, e.g. "42" gives "[42]".
            params["objIds"] = "[$objectId]"
            params["printModelId"] = printModelId
            params["moduleId"] = moduleId
        }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, data ->
            waitDialog.dismiss()
            if (success && data.parseBoolean("success")) {
                val fileUrlStr = data.parseString("httpFilePath")
                // A path that does not start with "http", such as "/files/a.pdf", is reported as a
                // load failure instead of being previewed.
                if (fileUrlStr.isNotEmpty() && fileUrlStr.startsWith("http")) {
                    response(fileUrlStr)
                } else {
                    Global.showMessage(LanguagesHelper.errorLoadExportFileFailure)
                }
            } else {
                Global.showMessage(LanguagesHelper.errorLoadExportFileFailure)
            }
        }
    }

    /**
     * Swaps the list for the preview and keeps the template name for later download naming.
     */
    internal fun showFile(fileUrlStr: String, modelName: String) {
        showView?.loadUrl(fileUrlStr)
        this.curModelName = modelName
        titleView?.setTitle(modelName)
        showView?.visibility = View.VISIBLE
        listRefreshLayout?.visibility = View.GONE
    }

    private val showViewDownloadHandle: (String, Boolean) -> Unit = { fileUrlStr, isTurnPDF ->
        downloadFile(fileUrlStr, isTurnPDF)
    }

    /**
     * Rebuilds the path from the file name alone, in the same way as downloadFile, so the file is
     * found only if it was saved under that name.
     */
    private val showViewShowHandle: (MyFileRecordModel) -> Unit = {
        val path = ExternalStorageHelper.createPrintModelFilePath(this, it.name)
        if (!FileHelper.openOfficeFile(this, path)) {
            Global.showMessage(LanguagesHelper.errorOpenFileFailure)
        }
    }

    private fun downloadFile(fileUrlStr: String, isTurnPDF: Boolean) {
        // When the check fails the method returns without downloading, and nothing here retries
        // the download.
        if (!PermissionHelper.checkReadAndWriteStoragePermission(this, 0)) {
            return
        }
        val parts = fileUrlStr.substringBefore("?").substringBefore("#").substringAfterLast("/").split(".")
        // The extension is the text after the last dot of the last path segment, e.g.
        // "…/report.docx" gives "docx". A segment with no dot yields an empty extension.
        var fileExtName = if (parts.size > 1) parts.last() else ""
        // "info=2" anywhere in the URL forces a "pdf" extension, whatever the path ends with.
        if (fileUrlStr.contains("info=2")) {
            fileExtName = "pdf"
        }
        // With objectName "Order" and curModelName "Invoice", this gives "Order-Invoice" followed
        // by the formatted date and ".pdf". An empty extension leaves a trailing dot.
        val fileName = "$objectName-$curModelName${Date().toStringOfDefaultPattern()}.$fileExtName"
        val filePath = ExternalStorageHelper.createPrintModelFilePath(this, fileName).absolutePath
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.downloadFile(fileUrlStr, filePath) { success ->
            waitDialog.dismiss()
            if (!success) {
                Global.showMessage(LanguagesHelper.errorDownloadFileFailure)
            } else {
                // Bytes are converted to megabytes, e.g. 2,097,152 bytes gives 2.0.
                val sizeMB = ExternalStorageHelper.getFileSize(filePath).toDouble() / 1024 / 1024
                val fileModel = MyFileRecordModel(fileName, fileExtName, sizeMB, fileUrlStr)
                // A failed database insert shows the same download-failure message, even though
                // the file was already written.
                if (SQLiteHelper.insertMyFileRecord(this, fileModel)) {
                    showView?.downloadCompleted(fileModel, isTurnPDF)
                    // For PDF conversion, the downloaded file opens immediately through the same
                    // handler the view uses for its show action.
                    if (isTurnPDF) {
                        showViewShowHandle(fileModel)
                    }
                } else {
                    Global.showMessage(LanguagesHelper.errorDownloadFileFailure)
                }
            }
        }
    }
}
