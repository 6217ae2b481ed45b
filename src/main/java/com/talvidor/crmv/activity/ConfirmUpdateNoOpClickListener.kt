/*
 * Click listener that ignores clicks, used as a dialog's cancel action.
 */
package com.talvidor.crmv.activity

import android.view.View

internal object ConfirmUpdateNoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) { }
}
