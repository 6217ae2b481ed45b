/*
 * Cancel listener for the left-swipe confirmation dialog; clicking does nothing.
 */
package com.talvidor.crmv.activity

import android.view.View

/**
 * 文件说明：ListActivity2中
 * 当前类的说明：列表左滑颗粒点击后弹出对话框取消按钮点击
 */
internal object LeftSwipeConfirmNoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {}
}
