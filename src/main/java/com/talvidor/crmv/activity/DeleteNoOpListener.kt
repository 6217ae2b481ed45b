/*
 * Click handler whose onClick body is empty, so its clicks have no effect.
 */
package com.talvidor.crmv.activity

import android.view.View

internal object DeleteNoOpListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
