/*
 * Stand-in for Android-PickerView (com.bigkoo.pickerview), which no registry here serves. Told the
 * date a time picker's wheels show each time the user turns them.
 */
package com.bigkoo.pickerview.listener;

import java.util.Date;

public interface OnTimeSelectChangeListener {
    void onTimeSelectChanged(Date date);
}
