/*
 * Posted with a delay, this hides the activity's perigon view and skips the step when that view is
 * null.
 */
package com.talvidor.crmv.activity

import android.view.View

class AuditTaskPerigonDelayedHide(
        private val outer:AuditTaskPerigonSelectHandler
) : Runnable {

    override fun run() {
        this.outer.activity.perigonView?.visibility = View.GONE
    }

}
