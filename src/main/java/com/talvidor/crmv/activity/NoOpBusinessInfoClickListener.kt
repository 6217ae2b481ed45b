/*
 * Click listener whose onClick does nothing, shared as one object.
 */
package com.talvidor.crmv.activity

import android.view.View

internal object NoOpBusinessInfoClickListener : View.OnClickListener {
    override fun onClick(v: View?) {

    }
}
