/*
 * Shows the photos attached to one host record as a pull-to-refresh list, and opens a form to add
 * a photo or to view one. On create it reads the host module id, host object id and an optional
 * submit URL from the intent, wires the title bar and list, then starts a refresh. The refresh
 * listener posts to the host's photo URL and rebuilds the adapter from the response's data.photos
 * array. Adding and viewing both fetch the "outsite_record" module first, and start FormActivity
 * only when that module exists and has the needed view. A successful return from the add form
 * triggers another refresh.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.OutsideRecordPhotoListAdapter
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.OutsideRecordPhotoItemModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

class OutsideRecordPhotoListActivity : Activity() {

    companion object {

        const val INTENT_EXTRA_HOST_MODULE_ID = "HOST_MODULE_ID"        // String
        const val INTENT_EXTRA_HOST_OBJECT_ID = "HOST_OBJECT_ID"        // String

        /**
         * Request code for the add-photo form; onActivityResult reloads the list only for this
         * code, and only with RESULT_OK.
         */
        const val REQUEST_CODE_INSERT_RECORD = 1002
    }

    ////////////////////////////////  views  /////////////////////////////////////////////////////

    private var titleView: CustomTitleView? = null

    private var listRefreshLayout: SmartRefreshLayout? = null
    private var listView: ListView? = null

    ////////////////////////////////  variates  /////////////////////////////////////////////////////

    private var hostModuleId = ""
    private var hostObjectId = ""
    /**
     * Submit URL passed in under "ENTER_URL"; when it is empty, addPhotograph falls back to the
     * host module's insert-photo URL.
     */
    private var actionUrl = ""

    /**
     * Replaced by a new instance on each successful load and null before the first one, so item
     * clicks do nothing until data has arrived.
     */
    private var listAdapter: OutsideRecordPhotoListAdapter? = null
    
    ////////////////////////////////  override  /////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outside_record_photo_list)

        // Views must be injected before the title and list setup use them, and the intent data
        // must be read before autoRefresh runs loadPhotoData, which needs hostModuleId and
        // hostObjectId.
        initInjectViews()
        initEnterData()
        initTitleView()
        initListView()

        // Runs after initListView has set the refresh listener, so this first refresh actually
        // calls loadPhotoData.
        listRefreshLayout?.autoRefresh()
    }

    ////////////////////////////////  initialize  /////////////////////////////////////////////////////

    private fun initInjectViews() {
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView

        listRefreshLayout = findViewById<View>(R.id.list_refresh_layout) as? SmartRefreshLayout
        listView = findViewById<View>(R.id.list_view) as? ListView
    }

    private fun initEnterData() {
        // Without an intent, all three values keep their initial defaults.
        if (intent == null) return

        hostModuleId = intent.getStringExtra(INTENT_EXTRA_HOST_MODULE_ID) ?: ""
        hostObjectId = intent.getStringExtra(INTENT_EXTRA_HOST_OBJECT_ID) ?: ""
        actionUrl = intent.getStringExtra("ENTER_URL") ?: ""
    }

    private fun initTitleView() {
        titleView?.setTitle(LanguagesHelper.uiOutsideRecordPhotoList)
        titleView?.setRightImage("operation_add_photo")

        titleView?.bindBack { onBackPressed() }
        titleView?.bindRight { addPhotograph() }
    }

    private fun initListView() {
        listRefreshLayout?.setOnRefreshListener { loadPhotoData() }

        // The position indexes the current adapter, and each item's data is its raw JSON record.
        listView?.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            listAdapter?.getItem(position)?.let { showPhotoRecord(it.data) }
        }
    }

    ////////////////////////////////  activity result  /////////////////////////////////////////////////////

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled add form leaves the list as it is.
        if (resultCode != Activity.RESULT_OK) return

        when(requestCode) {
            REQUEST_CODE_INSERT_RECORD -> listRefreshLayout?.autoRefresh()
        }
    }

    ////////////////////////////////  interact  /////////////////////////////////////////////////////

    private fun loadPhotoData() {
        val url = UrlHelper.getPhotoData(hostModuleId)

        // Asks for the host object's photos, newest first by creation date.
        val params = linkedMapOf("order" to "DESC", "sort" to "dateCreated", "id" to hostObjectId)

        // The callback stops the refresh spinner before anything else, so it stops on failure too.
        // A failed request, or a response whose success flag is false, keeps the current list.
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, vo ->
            listRefreshLayout?.finishRefresh()

            if (success && vo.parseBoolean("success")) {
                // Each element of data.photos becomes one item model, so an empty array gives an
                // empty list.
                val photoList = vo.parseJSONArray("data.photos").toJSONList().map { OutsideRecordPhotoItemModel(it) }
                refreshList(photoList)
            }
        }
    }

    private fun refreshList(modelList: List<OutsideRecordPhotoItemModel>) {
        // A fresh adapter is built on every load rather than updating the old one.
        listAdapter = OutsideRecordPhotoListAdapter(this, modelList)
        listView?.adapter = listAdapter
    }

    private fun addPhotograph() {
        // The dialog is dismissed first in the callback, so it closes on every path, including
        // both early returns.
        val waitDialog = WaitDialog.showProgressDialog(this, "")

        val moduleId = "outsite_record"
        val viewId = "outsiteRecordPhoto"

        ModuleHelper.getModule(this, moduleId) {
            waitDialog.dismiss()

            if (it == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            if (!it.containsView(viewId)) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            // The photograph operation's own submit URL, when it has one, else the host's photo URL.
            val enterUrl = actionUrl.ifEmpty { UrlHelper.insertPhotoRecordUrl(hostModuleId) }
            // Maps the host module's path to the host object id; it is sent as a JSON string under
            // ENTER_SUBMIT_PARAMETERS.
            val enterSubmitParameters = mapOf(UrlHelper.getModulePath(hostModuleId) to hostObjectId)

            val intent = Intent(this, FormActivity::class.java).apply {
                putExtra("MODULE_ID", moduleId)
                putExtra("VIEW_ID", viewId)

                putExtra("ENTER_URL", enterUrl)
                putExtra("FORM_OPERATION_TYPE", 1)
                putExtra("ENTER_OPERATION_ID", "photo")
                putExtra("ENTER_SUBMIT_PARAMETERS", enterSubmitParameters.toJSONObject().toString())
            }

            // The form's result comes back to onActivityResult under REQUEST_CODE_INSERT_RECORD.
            startActivityForResult(intent, REQUEST_CODE_INSERT_RECORD)
        }
    }

    private fun showPhotoRecord(recordData: JSONObject) {
        val waitDialog = WaitDialog.showProgressDialog(this, "")

        val moduleId = "outsite_record"
        // Read-only viewing view. It is started with plain startActivity, so returning from it
        // does not reload the list.
        val viewId = "outsiteRecordMView"

        ModuleHelper.getModule(this, moduleId) {
            waitDialog.dismiss()

            if (it == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            if (!it.containsView(viewId)) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            val intent = Intent(this, FormActivity::class.java).apply {
                putExtra("MODULE_ID", moduleId)
                putExtra("VIEW_ID", viewId)

                // The clicked record's JSON is passed whole as the form's values.
                putExtra("FORM_VALUES", recordData.toString())
            }

            startActivity(intent)
        } 
    }
}
