/*
 * Menu action that submits the form through validation as a normal save, not a temporary one.
 */
package com.talvidor.crmv.activity

internal class SubmitAction(private val titleCallback : TitleRightCallback) : () -> Unit {

    override fun invoke() {
        titleCallback.activity.isTempSaveSubmit = false
        titleCallback.activity.submitFormOfValidate()
    }
}
