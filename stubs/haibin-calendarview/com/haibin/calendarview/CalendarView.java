/*
 * Stand-in for the haibin CalendarView library (com.haibin.calendarview), which no registry here
 * serves. A month view: a header with the shown month and arrows, the week days and a grid of the
 * month's days. It marks today, the selected day and the days whose schemes the app sets. Tapping a
 * day selects it and reports it (isClick true); the arrows or a horizontal swipe show the previous
 * or next month, report the month change, and then select today (in today's month) or day 1 and
 * report that (isClick false). scrollToCalendar shows and selects a given day the same way.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CalendarView extends View {
    public interface OnDateSelectedListener {
        void onDateSelected(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    private static final String[] WEEK = {"S", "M", "T", "W", "T", "F", "S"};

    private final int curYear;
    private final int curMonth;
    private final int curDay;
    private int shownYear;
    private int shownMonth;
    private Calendar selected;
    private final Map<String, Calendar> schemes = new HashMap<>();
    private OnDateSelectedListener dateSelectedListener;
    private OnMonthChangeListener monthChangeListener;

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;

    public CalendarView(Context context) {
        this(context, null);
    }

    /**
     * The attributes go only to View; the library reads its own calendar attributes, such as the
     * day a week starts on, which this stub ignores, so weeks always start on Sunday.
     */
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        java.util.Calendar today = java.util.Calendar.getInstance();
        curYear = today.get(java.util.Calendar.YEAR);
        curMonth = today.get(java.util.Calendar.MONTH) + 1;
        curDay = today.get(java.util.Calendar.DAY_OF_MONTH);
        shownYear = curYear;
        shownMonth = curMonth;
        selected = day(curYear, curMonth, curDay);
        setClickable(true);
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.dateSelectedListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        this.monthChangeListener = listener;
    }

    /** Today's year. */
    public int getCurYear() {
        return curYear;
    }

    /** Today's month, 1-12. */
    public int getCurMonth() {
        return curMonth;
    }

    public Calendar getSelectedCalendar() {
        return selected;
    }

    /** Marks the given days; the keys are each day's toString(). */
    public void setSchemeDate(Map<String, Calendar> schemeDate) {
        schemes.clear();
        if (schemeDate != null) {
            schemes.putAll(schemeDate);
        }
        invalidate();
    }

    public void clearSchemeDate() {
        schemes.clear();
        invalidate();
    }

    /** Redraws the month with the current marks. */
    public void update() {
        invalidate();
    }

    /** Shows the month of the given day and selects it. */
    public void scrollToCalendar(int year, int month, int day) {
        boolean monthChanged = year != shownYear || month != shownMonth;
        shownYear = year;
        shownMonth = month;
        selected = day(year, month, Math.max(1, Math.min(day, daysInMonth(year, month))));
        invalidate();
        if (monthChanged && monthChangeListener != null) {
            monthChangeListener.onMonthChange(year, month);
        }
        if (dateSelectedListener != null) {
            dateSelectedListener.onDateSelected(selected, false);
        }
    }

    private void showMonth(int offset) {
        int index = shownYear * 12 + (shownMonth - 1) + offset;
        int year = index / 12;
        int month = index % 12 + 1;
        int day = (year == curYear && month == curMonth) ? curDay : 1;
        scrollToCalendar(year, month, day);
    }

    private static Calendar day(int year, int month, int day) {
        Calendar c = new Calendar();
        c.setYear(year);
        c.setMonth(month);
        c.setDay(day);
        return c;
    }

    private static int daysInMonth(int year, int month) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

    /** Columns the 1st of the shown month is moved right by (weeks start on Sunday). */
    private int firstColumn() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(shownYear, shownMonth - 1, 1);
        return c.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
    }

    private float headerHeight() {
        return 40 * density;
    }

    private float weekHeight() {
        return 28 * density;
    }

    private float cellHeight() {
        return (getHeight() - headerHeight() - weekHeight()) / 6f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int desired = (int) (headerHeight() + weekHeight() + 6 * 44 * density);
        setMeasuredDimension(width, resolveSize(desired, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float cellWidth = width / 7f;
        float cellHeight = cellHeight();

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(16 * density);
        float headerBase = headerHeight() / 2f + 6 * density;
        canvas.drawText(String.format(Locale.US, "%04d-%02d", shownYear, shownMonth), width / 2f, headerBase, paint);
        canvas.drawText("\u2039", cellWidth / 2f, headerBase, paint);
        canvas.drawText("\u203A", width - cellWidth / 2f, headerBase, paint);

        paint.setTextSize(12 * density);
        paint.setColor(Color.GRAY);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEK[i], cellWidth * (i + 0.5f), headerHeight() + weekHeight() / 2f + 4 * density, paint);
        }

        int first = firstColumn();
        int days = daysInMonth(shownYear, shownMonth);
        float top = headerHeight() + weekHeight();
        // Only the shown month's own days are drawn and can be tapped; by default the library also
        // fills the grid with days from the months before and after.
        for (int d = 1; d <= days; d++) {
            int cell = first + d - 1;
            float cx = cellWidth * (cell % 7 + 0.5f);
            float cy = top + cellHeight * (cell / 7 + 0.5f);
            boolean isSelected = selected != null && selected.getYear() == shownYear
                    && selected.getMonth() == shownMonth && selected.getDay() == d;
            boolean isToday = shownYear == curYear && shownMonth == curMonth && d == curDay;
            if (isSelected) {
                paint.setColor(Color.rgb(3, 169, 244));
                canvas.drawCircle(cx, cy, Math.min(cellWidth, cellHeight) * 0.4f, paint);
            }
            paint.setTextSize(14 * density);
            paint.setColor(isSelected ? Color.WHITE : isToday ? Color.rgb(3, 169, 244) : Color.BLACK);
            canvas.drawText(String.valueOf(d), cx, cy + 5 * density, paint);

            Calendar scheme = schemes.get(day(shownYear, shownMonth, d).toString());
            if (scheme != null) {
                paint.setColor(scheme.getSchemeColor());
                canvas.drawCircle(cx, cy + cellHeight * 0.3f, 2.5f * density, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                if (Math.abs(dx) > getWidth() / 4f) {
                    showMonth(dx < 0 ? 1 : -1);
                } else {
                    onTap(downX, downY);
                }
                performClick();
                return true;
            default:
                return true;
        }
    }

    private void onTap(float x, float y) {
        float cellWidth = getWidth() / 7f;
        if (y < headerHeight()) {
            if (x < cellWidth) {
                showMonth(-1);
            } else if (x > getWidth() - cellWidth) {
                showMonth(1);
            }
            return;
        }
        float top = headerHeight() + weekHeight();
        if (y < top) {
            return;
        }
        int cell = (int) ((y - top) / cellHeight()) * 7 + (int) (x / cellWidth);
        int d = cell - firstColumn() + 1;
        if (d < 1 || d > daysInMonth(shownYear, shownMonth)) {
            return;
        }
        selected = day(shownYear, shownMonth, d);
        invalidate();
        if (dateSelectedListener != null) {
            dateSelectedListener.onDateSelected(selected, true);
        }
    }
}
