/*
 * Stand-in for MPAndroidChart 3.x (com.github.mikephil.charting), which no registry here serves.
 * The chart view that LineChart and BarChart share: it keeps the data, axes, description and
 * legend it is given, works out the axis ranges when the data is set, and in onDraw draws the
 * axes with their formatted labels, grid and limit lines, the data (drawn by the subclass), the
 * description and the legend. animateX/Y/XY grow the drawing in over the given milliseconds.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

/**
 * Extends View rather than ViewGroup as the library's Chart does, and has no touch, zoom or
 * highlighting; every data set is plotted against the left axis.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    protected T data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private float extraTopOffset = 0f;
    private float extraBottomOffset = 0f;

    /** Share of the entries drawn (x) and of their heights (y), 0..1, while an animation runs. */
    protected float phaseX = 1f;
    protected float phaseY = 1f;

    protected final float density;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The area the data is drawn in, worked out on each draw. */
    protected final RectF content = new RectF();

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Chart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        if (data != null && data.getEntryCount() > 0) {
            calcMinMax();
        }
        invalidate();
    }

    /** Sets the x and y axis ranges from the data. */
    protected void calcMinMax() {
        xAxis.calculate(data.getXMin(), data.getXMax());
        axisLeft.calculate(data.getYMin(), data.getYMax());
        axisRight.calculate(data.getYMin(), data.getYMax());
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Extra space above the chart, in dp. */
    public float getExtraTopOffset() {
        // Returns the dp value as it was set, as getExtraBottomOffset does; the library converts
        // the offset to px when it is set, so its getters return px.
        return extraTopOffset;
    }

    public void setExtraTopOffset(float offset) {
        this.extraTopOffset = offset;
        invalidate();
    }

    /** Extra space below the chart, in dp. */
    public float getExtraBottomOffset() {
        return extraBottomOffset;
    }

    public void setExtraBottomOffset(float offset) {
        this.extraBottomOffset = offset;
        invalidate();
    }

    /**
     * The library also offers animateX and overloads that take an easing function; only animateY
     * and animateXY exist here.
     */
    public void animateY(int durationMillis) {
        animate(1f, durationMillis, 0f, durationMillis);
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        animate(0f, durationMillisX, 0f, durationMillisY);
    }

    private void animate(float startX, int durationX, float startY, int durationY) {
        phaseX = startX;
        phaseY = startY;
        final ValueAnimator x = ValueAnimator.ofFloat(startX, 1f).setDuration(durationX);
        x.addUpdateListener(a -> {
            phaseX = (Float) a.getAnimatedValue();
            invalidate();
        });
        final ValueAnimator y = ValueAnimator.ofFloat(startY, 1f).setDuration(durationY);
        y.addUpdateListener(a -> {
            phaseY = (Float) a.getAnimatedValue();
            invalidate();
        });
        x.start();
        y.start();
    }

    /** The x range the data area spans; bar charts widen it by half a bar on each side. */
    protected float xMin() {
        return xAxis.mAxisMinimum;
    }

    protected float xMax() {
        return xAxis.mAxisMaximum;
    }

    protected float xToPx(float x) {
        float span = xMax() - xMin();
        if (span <= 0f) {
            return content.centerX();
        }
        return content.left + (x - xMin()) / span * content.width();
    }

    /**
     * Maps through the left axis only; the library uses the axis each data set depends on.
     */
    protected float yToPx(float y) {
        float range = axisLeft.mAxisRange;
        if (range <= 0f) {
            return content.bottom;
        }
        return content.bottom - (y - axisLeft.mAxisMinimum) / range * content.height();
    }

    /** Draws the data sets into content. */
    protected abstract void drawData(Canvas canvas);

    /** Draws one value label centred above (x, y) in px. */
    protected void drawValue(Canvas canvas, DataSet<?> set, float value, float x, float y) {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(set.getValueTextSize() * density);
        textPaint.setColor(set.getValueTextColor());
        String text = value == (long) value ? String.valueOf((long) value) : String.valueOf(value);
        canvas.drawText(text, x, y - 4 * density, textPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(12 * density);
            textPaint.setColor(Color.rgb(247, 189, 51));
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }

        float pad = 10 * density;
        float top = getPaddingTop() + extraTopOffset * density + pad;
        float bottom = getHeight() - getPaddingBottom() - extraBottomOffset * density - pad;
        float xLabelHeight = xAxis.getTextSize() * density + 4 * density;
        if (xAxis.isEnabled()) {
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom -= xLabelHeight;
            else top += xLabelHeight;
        }
        if (legend.isEnabled()) {
            bottom -= legend.getTextSize() * density + 8 * density;
        }
        float left = getPaddingLeft() + pad;
        float right = getWidth() - getPaddingRight() - pad;
        if (axisLeft.isEnabled()) left += yLabelWidth(axisLeft) + 4 * density;
        if (axisRight.isEnabled()) right -= yLabelWidth(axisRight) + 4 * density;
        content.set(left, top, Math.max(left, right), Math.max(top, bottom));

        drawYAxis(canvas, axisLeft, true);
        drawYAxis(canvas, axisRight, false);
        drawXAxis(canvas);

        if (axisLeft.isDrawLimitLinesBehindDataEnabled()) drawLimitLines(canvas);
        drawData(canvas);
        if (!axisLeft.isDrawLimitLinesBehindDataEnabled()) drawLimitLines(canvas);

        drawDescription(canvas);
        drawLegend(canvas);
    }

    private float yLabelWidth(YAxis axis) {
        textPaint.setTextSize(axis.getTextSize() * density);
        float width = 0f;
        for (int i = 0; i <= 5; i++) {
            String label = axis.getFormattedLabel(axis.mAxisMinimum + axis.mAxisRange * i / 5f);
            width = Math.max(width, textPaint.measureText(label));
        }
        return width;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean isLeft) {
        if (!axis.isEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.GRAY);
        float axisX = isLeft ? content.left : content.right;
        canvas.drawLine(axisX, content.top, axisX, content.bottom, paint);
        textPaint.setTextSize(axis.getTextSize() * density);
        textPaint.setColor(axis.getTextColor());
        textPaint.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // Always six labels, splitting the range into fifths, e.g. 0..10 gives 0, 2, 4, 6, 8, 10;
        // the library rounds its default six labels to neat steps.
        for (int i = 0; i <= 5; i++) {
            float value = axis.mAxisMinimum + axis.mAxisRange * i / 5f;
            float y = content.bottom - content.height() * i / 5f;
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            float labelX = isLeft ? axisX - 4 * density : axisX + 4 * density;
            canvas.drawText(axis.getFormattedLabel(value), labelX, y + textPaint.getTextSize() / 3f, textPaint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) {
            return;
        }
        boolean atBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float axisY = atBottom ? content.bottom : content.top;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.GRAY);
        canvas.drawLine(content.left, axisY, content.right, axisY, paint);

        textPaint.setTextSize(xAxis.getTextSize() * density);
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        float from = xAxis.mAxisMinimum;
        float to = xAxis.mAxisMaximum;
        int fit = Math.max(1, (int) (content.width() / (60 * density)));
        float step = Math.max((to - from) / fit, 1e-6f);
        float granularity = xAxis.getGranularity();
        if (granularity > 0f) {
            step = Math.max(granularity, (float) Math.ceil(step / granularity) * granularity);
        }
        float first = (float) Math.ceil(from / step) * step;
        for (float x = first; x <= to + step * 1e-3f; x += step) {
            float px = xToPx(x);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(px, content.top, px, content.bottom, paint);
            }
            float labelY = atBottom ? axisY + textPaint.getTextSize() + 2 * density : axisY - 4 * density;
            canvas.drawText(xAxis.getFormattedLabel(x), px, labelY, textPaint);
        }
    }

    /**
     * Draws only the left axis's limit lines, each as a plain red line one dp wide; the library
     * draws limit lines on every axis, each with its own colour, width and label.
     */
    private void drawLimitLines(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.RED);
        for (Float value : axisLeft.getLimitLines()) {
            float y = yToPx(value);
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
    }

    private void drawDescription(Canvas canvas) {
        String text = description.getText();
        if (!description.isEnabled() || text == null || text.isEmpty()) {
            return;
        }
        textPaint.setTextSize(description.getTextSize() * density);
        textPaint.setColor(description.getTextColor());
        textPaint.setTextAlign(description.getTextAlign());
        if (description.hasPosition()) {
            canvas.drawText(text, description.getX(), description.getY(), textPaint);
        } else {
            canvas.drawText(text, getWidth() - getPaddingRight() - 10 * density,
                    getHeight() - getPaddingBottom() - 10 * density, textPaint);
        }
    }

    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled()) {
            return;
        }
        float size = legend.getTextSize() * density;
        float x = getPaddingLeft() + 10 * density;
        float y = getHeight() - getPaddingBottom() - 4 * density;
        textPaint.setTextSize(size);
        textPaint.setColor(legend.getTextColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            paint.setColor(set.getColor(0));
            canvas.drawRect(x, y - size, x + size, y, paint);
            x += size + 4 * density;
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, x, y, textPaint);
            x += textPaint.measureText(label) + 12 * density;
        }
    }
}
