package com.talvidor.crmv.activity

import android.util.Log
import android.view.View

/**
 * Logs the cancel click of "时间选择器"
 */
internal object PvTimeCancelListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // Cancel only writes a log entry under the pvTime tag.
        Log.i("pvTime", "onCancelClickListener")
    }
}
