/*
 * Wraps one JSON field definition for an outside record form and keeps a readable showString in
 * step with its value. Assigning value recomputes the label according to the field's xtype. init
 * seeds value from a non-empty defValue, but only for select fields.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.FieldHelper
import org.json.JSONObject

class OutsideRecordFieldModel(data:JSONObject, val index: Int) {
    var showString:String = ""
        private set

    val fieldModel: FieldModel = FieldModel(data)

    /**
     * Field types other than the two select kinds store the value but leave showString as it was.
     */
    var value: Any? = null
        set(value) {
            field = value
            when (fieldModel.xtype) {
                FieldModel.FieldType.SELECT_LIST_FIELD -> {
                    // The label is read from the selected JSONObject under the last dotted segment
                    // of the field name, so "owner.name" reads "name". A non-object value gives
                    // "".
                    val nameArray: List<String> = fieldModel.name.split(".")
                    showString = (value as? JSONObject)?.let { it.parseString(nameArray.last()) } ?: ""
                }
                FieldModel.FieldType.SELECT_FIELD -> {
                    showString = FieldHelper.getOptionOfText(fieldModel.fieldJson, value?.toString()?:"")
                }
                else -> {}
            }
        }


    init {
        if (fieldModel.defValue != null && fieldModel.defValue.toString().isNotEmpty()) {
            when (fieldModel.xtype) {
                FieldModel.FieldType.SELECT_FIELD -> {
                    value = fieldModel.defValue
                }
                else -> {}
            }
        }
    }



}
