/*
 * Click listener whose onClick does nothing, for buttons needing no action.
 */
package com.talvidor.crmv.activity

import android.view.View

/**
 * 确认提交不操作
 */
internal object ConfirmUpdateNoOpListener : View.OnClickListener {
    override fun onClick(v: View) {}
}
