/*
 * Refreshes the activity's list when clicked, and does nothing if listRefreshLayout is null.
 */
package com.talvidor.crmv.activity

import android.view.View

/**
 * 文件说明：ListActivity2中
 * 当前类的说明：列表左滑颗粒之后刷新列表
 */
internal class LeftSwipeRefreshClickListener constructor(val activity: ListActivity2) :
    View.OnClickListener {
    override fun onClick(v: View) {
        //刷新列表
        activity.listRefreshLayout?.autoRefresh()
    }
}
