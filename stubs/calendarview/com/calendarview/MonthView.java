/*
 * Stand-in for the com.calendarview month view library, which no registry here serves. The month
 * page of CalendarView: header with the month and arrows, week days and the day grid, marking
 * today, the selected day and the marked days. Taps and swipes go to the CalendarView.
 */
package com.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class MonthView extends View {
    private static final String[] WEEK = {"S", "M", "T", "W", "T", "F", "S"};

    private final CalendarView owner;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Set<Calendar> schemes = new HashSet<>();
    private final java.util.Calendar today = java.util.Calendar.getInstance();
    private int shownYear;
    private int shownMonth;
    private int selectedDay;
    private float downX;
    private float downY;

    MonthView(Context context, CalendarView owner) {
        super(context);
        this.owner = owner;
        density = context.getResources().getDisplayMetrics().density;
        setClickable(true);
    }

    int getShownYear() {
        return shownYear;
    }

    int getShownMonth() {
        return shownMonth;
    }

    void show(int year, int month, int day) {
        shownYear = year;
        shownMonth = month;
        selectedDay = Math.max(1, Math.min(day, daysInMonth(year, month)));
        invalidate();
    }

    void setSchemes(List<Calendar> list) {
        schemes.clear();
        if (list != null) {
            schemes.addAll(list);
        }
        invalidate();
    }

    private static int daysInMonth(int year, int month) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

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

        int curYear = today.get(java.util.Calendar.YEAR);
        int curMonth = today.get(java.util.Calendar.MONTH) + 1;
        int curDay = today.get(java.util.Calendar.DAY_OF_MONTH);
        int first = firstColumn();
        int days = daysInMonth(shownYear, shownMonth);
        float top = headerHeight() + weekHeight();
        Calendar probe = new Calendar();
        probe.setYear(shownYear);
        probe.setMonth(shownMonth);
        for (int d = 1; d <= days; d++) {
            int cell = first + d - 1;
            float cx = cellWidth * (cell % 7 + 0.5f);
            float cy = top + cellHeight * (cell / 7 + 0.5f);
            boolean isSelected = d == selectedDay;
            boolean isToday = shownYear == curYear && shownMonth == curMonth && d == curDay;
            if (isSelected) {
                paint.setColor(Color.rgb(3, 169, 244));
                canvas.drawCircle(cx, cy, Math.min(cellWidth, cellHeight) * 0.4f, paint);
            }
            paint.setTextSize(14 * density);
            paint.setColor(isSelected ? Color.WHITE : isToday ? Color.rgb(3, 169, 244) : Color.BLACK);
            canvas.drawText(String.valueOf(d), cx, cy + 5 * density, paint);

            probe.setDay(d);
            if (schemes.contains(probe)) {
                paint.setColor(Color.rgb(255, 87, 34));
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
                    owner.monthPaged(dx < 0 ? 1 : -1);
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
                owner.monthPaged(-1);
            } else if (x > getWidth() - cellWidth) {
                owner.monthPaged(1);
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
        selectedDay = d;
        invalidate();
        owner.dayTapped(shownYear, shownMonth, d);
    }
}
