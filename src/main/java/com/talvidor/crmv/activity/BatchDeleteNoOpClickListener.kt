/*
 * Cancel listener for the delete confirmation; clicking does nothing.
 */
package com.talvidor.crmv.activity

import android.view.View

/**
 * 文件说明：ListActivity2中
 * 当前类的说明：取消删除事件
 */
internal object BatchDeleteNoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {}
}
