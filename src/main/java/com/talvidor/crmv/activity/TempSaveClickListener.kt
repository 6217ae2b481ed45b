package com.talvidor.crmv.activity

import android.view.View

/**
 * Click listener that does nothing
 */
internal object TempSaveClickListener : View.OnClickListener {
    /**
     * Clicks are received and ignored, and no state changes.
     */
    override fun onClick(v: View?) {

    }
}
