/*
 * Finishes setting up ShowRecordActivity once its module has loaded. It stores the module and the
 * view for viewId, then builds the header, titles, pages and operation views in turn. When the
 * "xiaosan" extra is "true", it loads the record by RECORD_ID and redraws the header, the
 * operations and the first form with it. A null module or a missing view stops setup after a
 * message.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.fragment.ShowRecordBaseInfoFragment
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.StoreHelper

internal class InitModuleCallback(private val activity: ShowRecordActivity) : (ModuleModel?) -> Unit {
    override fun invoke(moduleModel: ModuleModel?) {
        if (moduleModel == null) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        activity.moduleModel = moduleModel
        activity.viewModel = activity.moduleModel?.getViewModel(activity.viewId)
        if (activity.viewModel == null) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        activity.repeatHeaderView()
        activity.initRelevantTitleView()
        activity.initViewPage()
        activity.initOperationView()
        activity.initRelevantListOperationView()
        // A missing RECORD_ID becomes an empty string rather than null.
        val recordId = activity.intent.getStringExtra("RECORD_ID") ?: ""
        val xiaosan = activity.intent.getStringExtra("xiaosan") ?: ""
        if (xiaosan == "true") {
            StoreHelper.loadDataById(activity.moduleId, recordId) { ok, data ->
                if (ok) {
                    activity.recordData = data
                    activity.repeatHeaderView()
                    activity.initOperationView()
                    (activity.fragmentList.firstOrNull() as? ShowRecordBaseInfoFragment)?.updateFormValues(activity.recordData)
                    activity.isUpdatedFormValues = true
                }
            }
            Global.showMessage("从其他app进来")
        }
    }
}
