/*
 * Stand-in for the com.calendarview month view library, which no registry here serves. The year
 * selector of CalendarView: the year with arrows to page it and its twelve months in a 3x4 grid.
 * Paging and picking a month go to the CalendarView.
 */
package com.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

class YearView extends View {
    private final CalendarView owner;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int year;

    YearView(Context context, CalendarView owner) {
        super(context);
        this.owner = owner;
        density = context.getResources().getDisplayMetrics().density;
        setClickable(true);
    }

    void setYear(int year) {
        this.year = year;
        invalidate();
    }

    private float headerHeight() {
        return 40 * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float cellWidth = width / 3f;
        float cellHeight = (getHeight() - headerHeight()) / 4f;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
        paint.setTextSize(16 * density);
        float headerBase = headerHeight() / 2f + 6 * density;
        canvas.drawText(String.valueOf(year), width / 2f, headerBase, paint);
        canvas.drawText("\u2039", width / 14f, headerBase, paint);
        canvas.drawText("\u203A", width - width / 14f, headerBase, paint);
        paint.setTextSize(15 * density);
        for (int m = 0; m < 12; m++) {
            float cx = cellWidth * (m % 3 + 0.5f);
            float cy = headerHeight() + cellHeight * (m / 3 + 0.5f);
            canvas.drawText(String.valueOf(m + 1), cx, cy + 5 * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        float width = getWidth();
        if (y < headerHeight()) {
            if (x < width / 7f) {
                year--;
                invalidate();
                owner.yearPaged(year);
            } else if (x > width - width / 7f) {
                year++;
                invalidate();
                owner.yearPaged(year);
            }
        } else {
            float cellHeight = (getHeight() - headerHeight()) / 4f;
            int row = Math.min(3, (int) ((y - headerHeight()) / cellHeight));
            int col = Math.min(2, (int) (x / (width / 3f)));
            owner.monthPicked(year, row * 3 + col + 1);
        }
        performClick();
        return true;
    }
}
