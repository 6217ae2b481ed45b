package com.talvidor.crmv.fragment

import android.view.View

/**
 * Its onClick body is empty, so a click on a view it is attached to has no effect.
 */
internal object ShowRecordRelevantListFragmentBatchOperationDeleteCancelListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
