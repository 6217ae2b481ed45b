/*
 * Serves as the completion callback shared by several detail calculations, each call lowering the
 * shared counter. Only the call that brings it to zero applies the summary formulas to the detail
 * list and refreshes the activity's formula fields from the current form values.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.extents.parseAny
import com.talvidor.crmv.helper.FormulaHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * detail field calculator
 */
internal class DetailCalcFinisher(
    val activity: FormActivity,
    private val calcNumber: Ref.IntRef,
    private val model: FormFieldViewModel,
    private val detailList: MutableList<JSONObject>
) : () -> Unit {
    override fun invoke() {
        calcNumber.element--
        if (calcNumber.element == 0) {
            model.fieldModel.formulaList.forEach {
                FormulaHelper.formulaOfSummaryValue(it, detailList,
                    FormulaSummaryCallback(this)
                )
            }
            val realTimeValues = activity.realTimeFormValues
            activity.fieldList.forEach {
                val fieldModel = it.fieldModel
                val fieldValue = realTimeValues.parseAny(fieldModel.name)
                // Only fields with a formula are unlocked and reset to their current value.
                if (fieldModel.formula.isNotEmpty()) {
                    it.formulaLock = false
                    it.setFieldValue(fieldValue)
                }
            }
        }
    }
}
