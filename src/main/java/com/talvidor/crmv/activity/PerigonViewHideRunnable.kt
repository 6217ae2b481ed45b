/*
 * Hides the form activity's 360 view, and does nothing when that view is null.
 */
package com.talvidor.crmv.activity

import android.view.View

internal class PerigonViewHideRunnable(private val selectCallback : PerigonItemSelectCallback) : Runnable {

    override fun run() {
        selectCallback.activity.perigonView?.visibility = View.GONE
    }
}
