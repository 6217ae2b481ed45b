/*
 * Positive-button handler that reruns apply-and-allocate with the operation and record its parent
 * callback holds.
 */
package com.talvidor.crmv.activity

import android.view.View

internal class AllocationConfirmListener(val parent: AllocationResultCallback) : View.OnClickListener {
    override fun onClick(v: View?) {
        parent.activity.operationCustomerApplyAndAllocationMethod(parent.operation, parent.record)
    }
}
