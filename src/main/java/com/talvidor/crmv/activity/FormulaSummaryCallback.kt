/*
 * Writes each summary formula result into the form through the owning DetailCalcFinisher, skipping
 * results reported as "undefined".
 */
package com.talvidor.crmv.activity

/**
 * Formula summary callback
 */
internal class FormulaSummaryCallback(val owner: DetailCalcFinisher) : (String, String) -> Unit {
    override fun invoke(fieldName: String, fieldValue: String) {
        if (fieldValue != "undefined") {
            owner.activity.setFieldValue(fieldName, fieldValue)
        }
        if (fieldName == "extend53") {
            print("gg")
        }
    }
}
