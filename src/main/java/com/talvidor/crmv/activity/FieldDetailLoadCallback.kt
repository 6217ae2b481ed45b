/*
 * Continues a field detail load once a module model arrives. The view's default sort field and
 * direction are copied into the shared parameter map, and then the records request is posted.
 * FieldDetailResultCallback handles the reply and reads this object's activity, field and wait
 * dialog.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog

internal class FieldDetailLoadCallback(val activity : FormActivity, val fieldViewModel : FormFieldViewModel, val parameter : MutableMap<String,Any>, val waitDialog : WaitDialog) : (ModuleModel?) -> Unit {

    override fun invoke(model : ModuleModel?) {
        // Use the view's default sorting when it defines one
        val sortField = model?.getViewModel(fieldViewModel.fieldModel.viewId.orEmpty())?.defSortField
        val sortDir = model?.getViewModel(fieldViewModel.fieldModel.viewId.orEmpty())?.defSortDir
        // A null model or an empty value leaves any existing sort or dir entry in the map
        // unchanged.
        if (!sortField.isNullOrEmpty())
            this@FieldDetailLoadCallback.parameter["sort"] = sortField
        if (!sortDir.isNullOrEmpty())
            this@FieldDetailLoadCallback.parameter["dir"] = sortDir
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getRecordUrl(fieldViewModel.fieldModel.moduleId.orEmpty(), activity.moduleId),
                parameter, FieldDetailResultCallback(this@FieldDetailLoadCallback))
    }
}
