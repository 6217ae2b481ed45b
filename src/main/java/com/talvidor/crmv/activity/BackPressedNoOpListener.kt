/*
 * Click listener whose onClick does nothing, for buttons needing no action.
 */
package com.talvidor.crmv.activity

import android.view.View

internal object BackPressedNoOpListener : View.OnClickListener {
    override fun onClick(v: View) {}
}
