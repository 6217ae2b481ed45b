/*
 * Cancel listener for a left-swipe dialog; clicking does nothing.
 */
package com.talvidor.crmv.activity

import android.view.View

/**
 * 文件说明：ListActivity2中
 * 当前类的说明：列表左滑颗粒之后弹出对话框取消
 */
internal object LeftSwipeNoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {

    }
}
