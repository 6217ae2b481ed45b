/*
 * Detects the soft keyboard opening and closing by measuring the window's visible height on every
 * global layout pass of the activity's decor view. The last accepted height lives in a local
 * variable captured by the layout listener, so it carries over between passes. Each call to
 * setListener registers a separate layout listener with its own stored height.
 */
package com.talvidor.crmv.helper

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

/**
 * 软键盘弹出/收起监听：根据窗口可见高度的变化判断
 */
object SoftKeyBoardListener {

    interface OnSoftKeyBoardChangeListener {
        fun keyBoardShow(height: Int)
        fun keyBoardHide(height: Int)
    }

    /**
     * A visible-height change of more than 200 px counts as the keyboard showing or hiding.
     */
    fun setListener(activity: Activity, listener: OnSoftKeyBoardChangeListener) {
        val rootView = activity.window.decorView
        // 0 means not yet measured, so the first layout pass only records the height and reports
        // nothing.
        var rootViewVisibleHeight = 0
        rootView.viewTreeObserver.addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()
            rootView.getWindowVisibleDisplayFrame(rect)
            val visibleHeight = rect.height()
            if (rootViewVisibleHeight == 0) {
                rootViewVisibleHeight = visibleHeight
                return@OnGlobalLayoutListener
            }
            // Example: visible height 1800, then 1000 after the keyboard opens, reports
            // keyBoardShow(800) and stores 1000. A change of 200 or less keeps the old stored
            // height, so later heights are still compared against it.
            if (rootViewVisibleHeight - visibleHeight > 200) {
                listener.keyBoardShow(rootViewVisibleHeight - visibleHeight)
                rootViewVisibleHeight = visibleHeight
            } else if (visibleHeight - rootViewVisibleHeight > 200) {
                listener.keyBoardHide(visibleHeight - rootViewVisibleHeight)
                rootViewVisibleHeight = visibleHeight
            }
        })
    }
}
