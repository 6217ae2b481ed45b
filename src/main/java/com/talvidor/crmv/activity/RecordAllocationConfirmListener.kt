/*
 * Confirm button of the recovery prompt: runs the apply-and-allocation operation with the
 * operation and record held by the result callback.
 */
package com.talvidor.crmv.activity

import android.view.View

internal class RecordAllocationConfirmListener(private val resultCallback : RecordAllocationResultCallback) : View.OnClickListener {
    override fun onClick(v: View?) {
        resultCallback.activity.operationCustomerApplyAndAllocationMethod(resultCallback.operation, resultCallback.record)
    }
}
