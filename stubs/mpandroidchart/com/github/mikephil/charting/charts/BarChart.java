/*
 * Stand-in for MPAndroidChart 3.x (com.github.mikephil.charting), which no registry here serves.
 * A bar chart: each BarEntry is drawn as a bar of the BarData's width (in x units) from the axis
 * minimum up to its value, in the data set's colours in turn, with its value above it if enabled.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends Chart<BarData> {
    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Half a bar of room on each side, so the first and last bars are drawn whole. */
    @Override
    protected float xMin() {
        return super.xMin() - data.getBarWidth() / 2f;
    }

    @Override
    protected float xMax() {
        return super.xMax() + data.getBarWidth() / 2f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = data.getBarWidth() / 2f;
        float baseline = Math.max(getAxisLeft().mAxisMinimum, 0f);
        paint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : data.getDataSets()) {
            List<BarEntry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                float leftPx = xToPx(e.getX() - half);
                float rightPx = xToPx(e.getX() + half);
                float topPx = yToPx(e.getY() * phaseY);
                float basePx = yToPx(baseline);
                paint.setColor(set.getColor(i));
                canvas.drawRect(leftPx, Math.min(topPx, basePx), rightPx, Math.max(topPx, basePx), paint);
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, set, e.getY(), (leftPx + rightPx) / 2f, Math.min(topPx, basePx));
                }
            }
        }
    }
}
