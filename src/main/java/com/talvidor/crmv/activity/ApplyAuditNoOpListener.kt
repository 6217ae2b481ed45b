/*
 * Click listener with an empty body, used as the recovery prompt's cancel action.
 */
package com.talvidor.crmv.activity

import android.view.View

/**
 * 申请恢复提示框取消，不做操作
 */
internal object ApplyAuditNoOpListener : View.OnClickListener {
    override fun onClick(v: View) {}
}
