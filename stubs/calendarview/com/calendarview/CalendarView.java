/*
 * Stand-in for the com.calendarview month view library, which no registry here serves. A month
 * view (the "view pager": header with month and arrows, week days, day grid with today, the
 * selected day and the marked days) and a year selector (a year with arrows and its twelve
 * months) in one frame. It reports tapped days and every change of the selected date to its
 * listeners. Month page positions count months from January 2004 (position 0).
 */
package com.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

public class CalendarView extends FrameLayout {
    private static final int FIRST_YEAR = 2004;

    private final MonthView monthView;
    private final YearView yearView;
    private final int curYear;
    private final int curMonth;
    private final int curDay;
    private OnDateSelectedListener dateSelectedListener;
    private OnDateChangeListener dateChangeListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        java.util.Calendar today = java.util.Calendar.getInstance();
        curYear = today.get(java.util.Calendar.YEAR);
        curMonth = today.get(java.util.Calendar.MONTH) + 1;
        curDay = today.get(java.util.Calendar.DAY_OF_MONTH);
        monthView = new MonthView(context, this);
        monthView.show(curYear, curMonth, curDay);
        yearView = new YearView(context, this);
        yearView.setVisibility(View.GONE);
        addView(monthView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(yearView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.dateSelectedListener = listener;
    }

    public void setOnDateChangeListener(OnDateChangeListener listener) {
        this.dateChangeListener = listener;
    }

    /** Today's year. */
    public int getCurYear() {
        return curYear;
    }

    /** Today's month, 1-12. */
    public int getCurMonth() {
        return curMonth;
    }

    /** Today's day of the month. */
    public int getCurDay() {
        return curDay;
    }

    /** The month view; it is hidden while the year selector is open. */
    public View getViewPager() {
        return monthView;
    }

    /** Marks the given days in the month view. */
    public void setSchemeDate(List<Calendar> schemeDate) {
        monthView.setSchemes(schemeDate);
    }

    /** Opens the year selector on the given year in place of the month view. */
    public void showSelectLayout(int year) {
        yearView.setYear(year);
        monthView.setVisibility(View.GONE);
        yearView.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the year selector and shows the month at position (months from January 2004). If
     * that is another month, today (in today's month) or day 1 is selected and reported.
     */
    public void closeSelectLayout(int position) {
        yearView.setVisibility(View.GONE);
        monthView.setVisibility(View.VISIBLE);
        int year = FIRST_YEAR + position / 12;
        int month = position % 12 + 1;
        if (year != monthView.getShownYear() || month != monthView.getShownMonth()) {
            int day = (year == curYear && month == curMonth) ? curDay : 1;
            monthView.show(year, month, day);
            dateChanged(year, month, day);
        }
    }

    /** Shows today's month with today selected, and reports it. */
    public void scrollToCurrent() {
        yearView.setVisibility(View.GONE);
        monthView.setVisibility(View.VISIBLE);
        monthView.show(curYear, curMonth, curDay);
        dateChanged(curYear, curMonth, curDay);
    }

    /** From the month view: a day was tapped and is now selected. */
    void dayTapped(int year, int month, int day) {
        if (dateSelectedListener != null) {
            dateSelectedListener.onDateSelected(year, month, day, "", "");
        }
        dateChanged(year, month, day);
    }

    /** From the month view: another month is shown, with today or day 1 selected. */
    void monthPaged(int offset) {
        int index = monthView.getShownYear() * 12 + (monthView.getShownMonth() - 1) + offset;
        int year = index / 12;
        int month = index % 12 + 1;
        int day = (year == curYear && month == curMonth) ? curDay : 1;
        monthView.show(year, month, day);
        dateChanged(year, month, day);
    }

    /** From the year selector: it now shows year. */
    void yearPaged(int year) {
        if (dateChangeListener != null) {
            dateChangeListener.onYearChange(year);
        }
    }

    /** From the year selector: a month was picked. */
    void monthPicked(int year, int month) {
        closeSelectLayout((year - FIRST_YEAR) * 12 + month - 1);
    }

    private void dateChanged(int year, int month, int day) {
        if (dateChangeListener != null) {
            dateChangeListener.onDateChange(year, month, day, "", "");
        }
    }
}
