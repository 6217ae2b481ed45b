/*
 * Single shared click listener whose onClick performs no action.
 */
package com.talvidor.crmv.activity

import android.view.View

internal object NoOpUniqueVerifyClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
