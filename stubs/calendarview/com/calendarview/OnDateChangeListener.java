/*
 * Stand-in for the com.calendarview month view library, which no registry here serves. Told each
 * time CalendarView's selected date changes (a tapped day, another month shown, a month picked in
 * the year selector, scrollToCurrent) and each time the year selector shows another year. scheme
 * and holiday are always "" in this stand-in.
 */
package com.calendarview;

public interface OnDateChangeListener {
    void onDateChange(int year, int month, int day, String scheme, String holiday);

    void onYearChange(int year);
}
