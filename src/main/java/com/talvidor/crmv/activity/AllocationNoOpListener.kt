/*
 * Click handler with an empty body, used as the cancel button of the recovery reminder.
 */
package com.talvidor.crmv.activity

import android.view.View

internal object AllocationNoOpListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
