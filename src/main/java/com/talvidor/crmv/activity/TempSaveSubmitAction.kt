/*
 * Menu action that marks the submission as a temporary save, then submits the form through
 * validation.
 */
package com.talvidor.crmv.activity

internal class TempSaveSubmitAction(private val titleCallback : TitleRightCallback) : () -> Unit {

    override fun invoke() {
        titleCallback.activity.isTempSaveSubmit = true
        titleCallback.activity.submitFormOfValidate()
    }
}
