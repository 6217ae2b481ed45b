/*
 * Cancel listener for the batch-operation dialog; clicking does nothing.
 */
package com.talvidor.crmv.activity

import android.view.View

/**
 * 文件说明：ListActivity2中
 * 当前类的说明：批量操作弹出对话框取消按钮点击事件
 */
internal object BatchConfirmNoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {}
}
