/*
 * Shows the user's saved file records, loaded page by page from SQLite, and either opens a tapped
 * file or runs a batch delete or send-by-email on ticked rows. The title's right button shows
 * operationView, and picking an operation there calls changeCheckState(true, op), which swaps the
 * title for the batch bar and clears the selection. Row taps in check mode toggle positions in
 * selectedRowsSet. Confirm maps those positions back to records and dispatches on operationId.
 * Refresh and load-more both go through loadFileList, which replaces or appends according to
 * curPage and then re-renders through refreshListView.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.ListView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.MyFileListAdapter
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.SQLiteHelper
import com.talvidor.crmv.viewModels.MyFileRecordModel
import com.talvidor.crmv.views.BatchOperationView
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.OperationView
import java.util.ArrayList

class MyFileActivity : Activity() {

    private var titleView: CustomTitleView? = null
    private var batchOperationView: BatchOperationView? = null
    private var listRefreshLayout: SmartRefreshLayout? = null
    private var listView: ListView? = null
    private var operationView: OperationView? = null

    private var listAdapter: MyFileListAdapter? = null

    //paging
    private var fileRecordList: List<MyFileRecordModel> = listOf()
    /**
     * Reset to 1 by the refresh listener and incremented by the load-more listener before each
     * load.
     */
    private var curPage: Int = 1//default using 1 for paging

    //check
    private var curOperationModel: OperationModel? = null
    private var isCheck: Boolean = false
    /**
     * Holds row positions in fileRecordList, not records; refreshListView re-derives each row's
     * isSelected from membership here, and changeCheckState empties it on every call.
     */
    private val selectedRowsSet: MutableSet<Int> = mutableSetOf()

    private val titleViewBackHandle: ()->Unit = {
        onBackPressed()
    }

    private val titleViewRightHandle: ()->Unit = {
        operationView?.visibility = View.VISIBLE
    }

    private val batchOperationViewCancelHandle: ()->Unit = {
        changeCheckState()
    }

    private val batchOperationViewConfirmHandle: ()->Unit = {
        val modelList = selectedRowsSet.sorted().mapNotNull {
            if (fileRecordList.size > it) fileRecordList[it] else null
        }
        val op = curOperationModel
        when {
            // An empty selection only shows the hint and leaves check mode on; a null operation or
            // an id other than the two below does nothing.
            modelList.isEmpty() -> Global.showMessage(LanguagesHelper.hintNoRecordOfOperatingConditions)
            op != null -> when (op.operationId) {
                "delete" -> batchOperationOfDelete(modelList)
                "sendemail" -> batchOperationOfSendEmail(modelList)
            }
        }
    }

    private val operationViewDidSelectItemHandle: (OperationModel)->Unit = {
        changeCheckState(true, it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_file)

        initInjectViews()

        initEnterData()

        initTitleView()

        initBatchOperationView()

        initListView()

        initOperationView()

        // autoRefresh fires the refresh listener, which performs the first load of page 1.
        listRefreshLayout?.autoRefresh()

        PermissionHelper.checkReadAndWriteStoragePermission(this, 0)
    }

    private fun initInjectViews() {
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        batchOperationView = findViewById<View>(R.id.batch_operation_view) as? BatchOperationView
        listRefreshLayout = findViewById<View>(R.id.list_refresh_layout) as? SmartRefreshLayout
        listView = findViewById<View>(R.id.list_view) as? ListView
        operationView = findViewById<View>(R.id.operation_view) as? OperationView
    }

    private fun initEnterData() {

    }

    private fun initTitleView() {
        titleView?.setTitle(LanguagesHelper.uiMineMineFiles)
        titleView?.setRightImage("operation_menu")
        titleView?.bindBack(titleViewBackHandle)
        titleView?.bindRight(titleViewRightHandle)
    }

    private fun initBatchOperationView() {
        batchOperationView?.bindCancel(batchOperationViewCancelHandle)
        batchOperationView?.bindConfirm(batchOperationViewConfirmHandle)
    }

    private fun initListView() {
        listRefreshLayout?.setOnRefreshListener {
            // Page 1 makes loadFileList replace the list instead of appending to it.
            curPage = 1
            loadFileList()
        }

        listRefreshLayout?.setOnLoadMoreListener {
            // Moves to the next page before loading, e.g. from 2 to 3, so the new rows are
            // appended.
            curPage ++
            loadFileList()
        }

        listView?.setOnItemClickListener { _, _, position, _ ->
            if (fileRecordList.size <= position) return@setOnItemClickListener
            val model = fileRecordList[position]
            if (isCheck) {
                // The model flag and selectedRowsSet are toggled together so the row, the count in
                // the bar title, and later re-renders agree.
                model.isSelected = !model.isSelected
                if (model.isSelected) {
                    selectedRowsSet.add(position)
                } else {
                    selectedRowsSet.remove(position)
                }
                listAdapter?.updateModel(model, position)
                // The title reads as the operation text followed by the selected count in
                // full-width parentheses, e.g. three ticked rows give a count of 3.
                batchOperationView?.setTitleText("${curOperationModel?.text?:""}（${selectedRowsSet.size}）")
            } else {
                // Outside check mode the file path is built from the record name; a false result
                // from openOfficeFile only shows an error message.
                val file = ExternalStorageHelper.createPrintModelFilePath(this, model.name)
                val result = FileHelper.openOfficeFile(this, file)
                if (!result) {
                    Global.showMessage(LanguagesHelper.errorOpenFileFailure)
                }
            }
        }
    }

    private fun initOperationView() {
        val dataList = mutableListOf<OperationModel>()
        // The ids "delete" and "sendemail" must match the ids the confirm handler dispatches on.
        var data = "{\"id\":\"delete\",\"text\":\"${LanguagesHelper.operationDelete}\"}".toJSONObject()
        dataList.add(OperationModel("", data))
        data = "{\"id\":\"sendemail\",\"text\":\"${LanguagesHelper.operationSendEmail}\"}".toJSONObject()
        dataList.add(OperationModel("", data))
        val modelList = dataList.map {
            OperationView.OperationViewModel(it.text, it.operationId, it)
        }
        operationView?.setModelList(modelList)
        operationView?.bindDidSelectItem(operationViewDidSelectItemHandle)
    }

    private fun refreshListView() {
        // Copies the current check mode and selection into every model before handing the list
        // over.
        fileRecordList.forEachIndexed { index, myFileRecordModel ->
            myFileRecordModel.isCheck = isCheck
            myFileRecordModel.isSelected = selectedRowsSet.contains(index)
        }
        val adapter = this.listAdapter
        // The adapter is created on the first render only; later renders replace its model list.
        when(adapter){
            null -> {
                this.listAdapter = MyFileListAdapter(this, fileRecordList)
                listView?.adapter = this.listAdapter
            }
            else -> adapter.setModelList(fileRecordList)
        }
    }

    private fun loadFileList() {
        val modelList = SQLiteHelper.selectMyFileRecords(this, curPage)
        // Page 1 replaces the list, while later pages build a new list from the old rows plus the
        // new ones.
        fileRecordList = if (curPage == 1) {
            modelList
        } else {
            fileRecordList + modelList
        }
        if (curPage == 1) {
            listRefreshLayout?.finishRefresh()
        } else {
            listRefreshLayout?.finishLoadMore()
        }
        // a page shorter than 30 rows means there is nothing more to load; a full one (again after a refresh) lets the next load
        listRefreshLayout?.setEnableLoadMore(modelList.size >= 30)
        refreshListView()
    }

    /**
     * With the default arguments this leaves check mode, clearing the operation and the selection.
     */
    private fun changeCheckState(checkState: Boolean = false, operation: OperationModel? = null) {
        isCheck = checkState
        curOperationModel = operation
        selectedRowsSet.clear()
        // Only one of the title and the batch bar is visible at a time.
        titleView?.visibility = if(isCheck) View.GONE else View.VISIBLE
        batchOperationView?.visibility = if(isCheck) View.VISIBLE else View.GONE
        if (isCheck && operation != null) {
            batchOperationView?.setTitleText("${operation.text}（0）")
        }
        refreshListView()
    }

    /**
     * Deletes each file from storage, then the matching database rows, then leaves check mode and
     * reloads from page 1.
     */
    private fun batchOperationOfDelete(modelList: List<MyFileRecordModel>) {
        modelList.forEach { myFileRecordModel ->
            val file = ExternalStorageHelper.createPrintModelFilePath(this, myFileRecordModel.name)
            ExternalStorageHelper.deleteFile(file)
        }
        SQLiteHelper.deleteMyFileRecords(this, modelList)
        changeCheckState()
        listRefreshLayout?.autoRefresh()
    }

    private fun batchOperationOfSendEmail(modelList: List<MyFileRecordModel>) {
        val uriList = mutableListOf<Uri>()
        modelList.forEach { myFileRecordModel ->
            val file = ExternalStorageHelper.createPrintModelFilePath(this, myFileRecordModel.name)
            // Records whose file is missing are skipped; the chooser still opens even when no URI
            // was collected.
            if (!file.exists()) return@forEach
            // On API 24 and above a content URI is built through FileProvider with the app's
            // authority; older versions use a plain file URI.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(this, "com.talvidor.crmv.fileprovider", file)//通过FileProvider创建一个content类型的Uri
            } else {
                Uri.fromFile(file)
            }
            uriList.add(uri);
        }
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.type = "application/*"
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uriList))
        if (Build.VERSION.SDK_INT >= 24) {
            // Lets the receiving app read and write the shared content URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, LanguagesHelper.uiMyFileSelectSendEmailApp))
        // Check mode ends as soon as the chooser is launched, whatever app the user picks.
        changeCheckState()
    }
}
