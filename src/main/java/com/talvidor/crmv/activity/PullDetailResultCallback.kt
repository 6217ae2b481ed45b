/*
 * Takes the priced detail rows, runs the field's formulas over them with the current form values,
 * and passes the result to PullDetailFilterCallback.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.helper.FieldHelper
import org.json.JSONObject

/**
 * detail field pull data callback
 */
internal class PullDetailResultCallback(val owner: ModulePullCallback) : (MutableList<JSONObject>) -> Unit {
    override fun invoke(detailList: MutableList<JSONObject>) {
        FieldHelper.pullDetailOfFormuleCalculate(
            owner.owner.activity, detailList, owner.owner.realTimeFormValues,
            owner.owner.targetFieldViewModel.fieldModel,
            PullDetailFilterCallback(this)
        )
    }
}
