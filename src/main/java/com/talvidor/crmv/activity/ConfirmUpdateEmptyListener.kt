/*
 * Shared click listener whose onClick ignores every click.
 */
package com.talvidor.crmv.activity

import android.view.View

internal object ConfirmUpdateEmptyListener : View.OnClickListener {
    override fun onClick(view: View) {}
}
