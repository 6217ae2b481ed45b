/*
 * Stand-in for the com.calendarview month view library, which no registry here serves. Told the
 * day the user taps in CalendarView. This stand-in knows no holidays and its marks carry no text,
 * so holiday and scheme are always "".
 */
package com.calendarview;

public interface OnDateSelectedListener {
    void onDateSelected(int year, int month, int day, String holiday, String scheme);
}
