/*
 * Shared time picker listener that only logs each selection change under the tag pvTime.
 */
package com.talvidor.crmv.activity

import android.util.Log
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener
import java.util.Date

/**
 * "时间选择器"
 */
internal object PvTimeChangeListener : OnTimeSelectChangeListener {
    override fun onTimeSelectChanged(date: Date?) {
        Log.i("pvTime", "onTimeSelectChanged")
    }
}
