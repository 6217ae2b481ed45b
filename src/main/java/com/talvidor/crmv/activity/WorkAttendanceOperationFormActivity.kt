/*
 * Runs a form for applying to supplement a clock-in. It reads a node JSON and a date from the
 * launching intent, fills a fragment with time, certifier and location rows, and starts a location
 * lookup. The certifier and location rows open other screens, and onActivityResult pushes their
 * results back into the fragment. The title bar's right button gathers the fragment's row values
 * and the node's "time" into a POST, then finishes with RESULT_OK on success. onCreate loads the
 * intent data before the fragment rows are built, because those rows read it.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfYmdHmsFormat
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringOfYMDPattern
import com.talvidor.crmv.fragment.WorkAttendanceSupplementClockInFragment
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LocationHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.WorkAttendanceSupplementClockInItemModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.WaitDialog
import java.util.Date
import org.json.JSONObject

class WorkAttendanceOperationFormActivity : Activity() {

    companion object {
        const val INTENT_EXTRA_BACK_PASS_CERTIFIER = "CERTIFIER"
        const val INTENT_EXTRA_BACK_PASS_LOCATION = "LOCATION"
        const val INTENT_EXTRA_SUPPLEMENT_DATE = "SUPPLEMENT_DATE"
        const val INTENT_EXTRA_SUPPLEMENT_NODES = "SUPPLEMENT_NODES"
        /**
         * Request codes let onActivityResult tell the location screen's result from the certifier
         * screen's result.
         */
        const val REQUEST_CODE_LOCATE = 3001
        const val REQUEST_CODE_SELECT_CERTIFIER = 3002
    }

    private var titleView: CustomTitleView? = null
    private var supplementClockInFragment: WorkAttendanceSupplementClockInFragment? = null
    private var locationHelper: LocationHelper? = null
    private var geoInfo: JSONObject? = null

    /**
     * When this stays null, no time row is built and supplementClockInEvent returns without
     * sending anything.
     */
    private var supplementClockInNode: JSONObject? = null
    private var supplementClockInDate: Date? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_attendance_operation_form)
        this.initInjectViews()
        // Must run before initFragment, since createInputSupplementClockInFragment reads
        // supplementClockInNode and supplementClockInDate.
        this.initEnterData()
        this.initTitleView()
        this.initFragment()
        // Runs after initFragment so the location callback can push its result into an existing
        // fragment.
        this.startLocate()
    }


    private fun initInjectViews() {
        titleView = (findViewById(R.id.title_view) as? CustomTitleView)

    }

    private fun initEnterData() {
        if (intent == null) return

        val nodeString = intent.getStringExtra(INTENT_EXTRA_SUPPLEMENT_NODES) ?: ""
        // A missing or empty extra leaves the node null.
        if(!nodeString.isEmpty()) {
            supplementClockInNode = nodeString.toJSONObject()
        }

        val dateString = intent.getStringExtra(INTENT_EXTRA_SUPPLEMENT_DATE) ?: ""
        // The parsed date may be null; the fragment builder then uses the current date.
        supplementClockInDate = dateString.toDateOfYmdHmsFormat()
    }

    private fun initTitleView() {
        titleView?.setTitle(LanguagesHelper.uiWorkAttendanceApplySupplement)
        titleView?.bindBack(titleViewBackHandle)
        titleView?.bindRight(titleViewRightHandle)
        titleView?.setRightTitle(LanguagesHelper.operationSubmit)
    }

    private fun initFragment() {
        val restored = fragmentManager.findFragmentById(R.id.frame_layout) as? WorkAttendanceSupplementClockInFragment
        // Runs even for a restored fragment, so the restored one gets fresh rows and handlers
        // bound to this activity instance.
        val inputFragment = createInputSupplementClockInFragment(restored)
        // After recreation the fragment manager already holds the fragment, so only a new one is
        // added; this avoids a second fragment in frame_layout.
        if (restored != null) return
        fragmentManager.beginTransaction()
                .add(R.id.frame_layout, inputFragment)
                .commit()

    }

    private fun startLocate() {
        // The helper is created once. Its callback ignores null results, keeps the latest result
        // in geoInfo and forwards it to the fragment.
        if(locationHelper == null) {
            locationHelper = LocationHelper(this)
            locationHelper?.bindResponse {
                if(it == null) return@bindResponse
                geoInfo = it
                supplementClockInFragment?.setLocation(it)
            }
        }
        locationHelper?.startLocation()
    }

    private val titleViewBackHandle: () -> Unit = {
        onBackPressed()
    }

    private val titleViewRightHandle: () -> Unit = {
        supplementClockInEvent()
    }

    private fun createInputSupplementClockInFragment(restored: WorkAttendanceSupplementClockInFragment? = null) : Fragment {
        supplementClockInFragment = restored ?: WorkAttendanceSupplementClockInFragment()
        val models = ArrayList<WorkAttendanceSupplementClockInItemModel>()

        // Falls back to today without overwriting the stored date
        val date = supplementClockInDate ?: Date()
        if(supplementClockInNode != null) {
            val model = WorkAttendanceSupplementClockInItemModel("atdTime", LanguagesHelper.uiWorkAttendanceSupplementTime)
            val timeStr = supplementClockInNode!!.parseString("workTime")
            // The row's value joins the date's y-m-d text, the node's workTime and a seconds
            // suffix. For example, workTime "09:30" gives atdTime "<ymd> 09:30:00". valueText
            // shows only "09:30".
            model.value = JSONObject("{\"atdTime\":\"" + date.toStringOfYMDPattern() + " " + timeStr + ":00\"}")
            model.valueText = timeStr
            models.add(model)
        }


        // The certifier and location rows start empty; setCertifier and setLocation fill them
        // later from activity results or the location callback.
        models.add(WorkAttendanceSupplementClockInItemModel("certifier", LanguagesHelper.uiWorkAttendanceCertifier))
        models.add(WorkAttendanceSupplementClockInItemModel("location", LanguagesHelper.uiWorkAttendanceLocation))

        supplementClockInFragment!!.setModelList(models)
        supplementClockInFragment!!.bindSelectCertifier(supplementClickInViewSelectCertifierHandle)
        supplementClockInFragment!!.bindLookLocation(supplementClickInViewLookLocationHandle)


        return supplementClockInFragment!!
    }


    /**
     * Opens the employee list. The chosen record comes back through onActivityResult as
     * RECORD_DATA under REQUEST_CODE_SELECT_CERTIFIER.
     */
    private val supplementClickInViewSelectCertifierHandle: () -> Unit = {
        val intent = Intent(this, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", "employee")
        intent.putExtra("VIEW_ID", "employeemlist")
        intent.putExtra("ENTER_SEARCH_PARAMETERS", "{\"isExcludeEmp\":true}")
        intent.putExtra("SELECT_TYPE", 1)

        startActivityForResult(intent, REQUEST_CODE_SELECT_CERTIFIER)
    }

    /**
     * The map screen's result comes back as GEO_INFO under REQUEST_CODE_LOCATE.
     */
    private val supplementClickInViewLookLocationHandle: () -> Unit = {
        val intent = Intent(this, BaiduMapActivity::class.java)
        intent.putExtra("ENTER_WORK_TYPE", 3)
        startActivityForResult(intent, REQUEST_CODE_LOCATE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored, so the values already in the form stay as they are.
        if(resultCode != RESULT_OK)
            return

        if(requestCode == REQUEST_CODE_LOCATE) {

            // geoInfo is replaced even when GEO_INFO is missing, but the fragment is only updated
            // when a location was parsed.
            this.geoInfo = if(data == null) null else data.getStringExtra("GEO_INFO")?.toJSONObject()   //获取地理位置信息

            if(geoInfo != null) {
                supplementClockInFragment?.setLocation(geoInfo ?: JSONObject())
            }
        } else if(requestCode == REQUEST_CODE_SELECT_CERTIFIER) {
            val certifier = if(data == null) null else data.getStringExtra("RECORD_DATA")?.toJSONObject()

            if(certifier != null) {
                supplementClockInFragment?.setCertifier(certifier)
            }
        }
    }

    private fun supplementClockInEvent() {
        // Submission needs the node, because its "time" is sent, and it needs the fragment's rows.
        if(supplementClockInNode == null || supplementClockInFragment == null || supplementClockInFragment!!.getModelList() == null)
            return

        val url = UrlHelper.getWorkAtdSaveMobileSupplementApplyInfoUrl()

        val modelList = supplementClockInFragment!!.getModelList()!!
        val params = LinkedHashMap<String, Any?>()
        // A row without a usable value is skipped, so its keys are left out of the request. The
        // location row contributes three keys from one value.
        for (model in modelList) {
            if(model.name == "atdTime") {
                val val1 = model.value?.parseString("atdTime") ?: continue
                params.put("atdTime", val1)
            } else if(model.name == "certifier") {
                val val1 = model.value?.parseString("id") ?: continue
                params.put("certifierId", val1)
            } else if(model.name == "location") {
                val val1 = model.value ?: continue
                params.put("location", val1.parseString("location"))
                params.put("latitude", val1.parseString("latitude"))
                params.put("longtitude", val1.parseString("longtitude"))
            }
        }

        // The node's "time" is always sent, whichever rows were filled.
        params.put("time", supplementClockInNode!!.parseInt("time"))

        val remark = supplementClockInFragment?.getRemark() ?: ""

        // The remark key is sent only when the remark is non-empty.
        if(!remark.isEmpty()){
            params.put("remark", remark)
        }

        val progressDialog = WaitDialog.showProgressDialog(this, "")

        // The dialog is dismissed before the outcome is checked. The activity finishes only when
        // the request succeeds and the body's "success" is true; otherwise it shows a failure
        // message and stays open.
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, body ->
            progressDialog.dismiss()
            if(success && body.parseBoolean("success")) {
                this.setResult(RESULT_OK)
                this.finish()
            } else {
                Global.showMessage(LanguagesHelper.errorSupplementFailure)
            }
        }
    }
}
