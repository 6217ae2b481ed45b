/*
 * Click listener that does nothing, for buttons that need one without an action.
 */
package com.talvidor.crmv.activity

import android.view.View

object FormActivityDeleteNoOpListener : View.OnClickListener {
    override fun onClick(v: View) {}
}
