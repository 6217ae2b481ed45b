/*
 * Click listener whose onClick does nothing when a view is tapped.
 */
package com.talvidor.crmv.activity

import android.view.View

object FormActivitySelectedRecordAllocationNoOpListener : View.OnClickListener {
    override fun onClick(v: View) {}
}
