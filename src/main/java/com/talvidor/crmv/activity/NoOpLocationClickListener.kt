/*
 * Click listener with an empty onClick, shared as a single object.
 */
package com.talvidor.crmv.activity

import android.view.View

internal object NoOpLocationClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
