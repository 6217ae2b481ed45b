/*
 * Stand-in for PatternLocker (com.github.ihsg.patternlocker), which no registry here serves. A 3x3
 * grid of cells (numbered 0-8, row by row). Touching down starts a pattern, moving over a cell adds
 * it once, lifting the finger completes it; each step is reported to the listener with the cells
 * hit so far. The drawn pattern stays for a second after it is completed and is then cleared.
 */
package com.github.ihsg.patternlocker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternLockerView extends View {
    private static final long CLEAR_DELAY_MS = 1000;

    private final List<Integer> hitIndexList = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private OnPatternChangeListener listener;
    private boolean drawing = false;
    private float fingerX;
    private float fingerY;
    private final Runnable clearTask = this::clearPattern;

    public PatternLockerView(Context context) {
        this(context, null);
    }

    public PatternLockerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PatternLockerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This stub reads nothing from attrs and always draws in fixed grey and blue with a 2 dp
        // line, unlike PatternLocker, which takes its colours, line width and other settings from
        // the view's XML attributes.
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setOnPatternChangedListener(OnPatternChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int side = Math.min(width, height);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) side = width;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) side = height;
        setMeasuredDimension(side, side);
    }

    private float cellSize() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int index) {
        return (getWidth() - cellSize() * 3) / 2f + cellSize() * (index % 3 + 0.5f);
    }

    private float centerY(int index) {
        return (getHeight() - cellSize() * 3) / 2f + cellSize() * (index / 3 + 0.5f);
    }

    private float radius() {
        return cellSize() / 4f;
    }

    /** The cell whose circle holds (x, y), or -1. */
    private int cellAt(float x, float y) {
        float r = radius();
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX(i);
            float dy = y - centerY(i);
            if (dx * dx + dy * dy <= r * r) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(clearTask);
                if (!hitIndexList.isEmpty()) {
                    clearPattern();
                }
                drawing = true;
                if (listener != null) {
                    listener.onStart(this);
                }
                hit(cellAt(fingerX, fingerY));
                break;
            case MotionEvent.ACTION_MOVE:
                hit(cellAt(fingerX, fingerY));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                hit(cellAt(fingerX, fingerY));
                drawing = false;
                if (listener != null) {
                    listener.onComplete(this, new ArrayList<>(hitIndexList));
                }
                postDelayed(clearTask, CLEAR_DELAY_MS);
                performClick();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void hit(int index) {
        if (index < 0 || hitIndexList.contains(index)) {
            return;
        }
        hitIndexList.add(index);
        if (listener != null) {
            listener.onChange(this, new ArrayList<>(hitIndexList));
        }
    }

    private void clearPattern() {
        hitIndexList.clear();
        invalidate();
        if (listener != null) {
            listener.onClear(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int accent = Color.rgb(33, 150, 243);
        paint.setStrokeWidth(2 * density);
        for (int i = 0; i < 9; i++) {
            boolean hit = hitIndexList.contains(i);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(hit ? accent : Color.LTGRAY);
            canvas.drawCircle(centerX(i), centerY(i), radius(), paint);
            if (hit) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX(i), centerY(i), radius() / 3f, paint);
            }
        }
        if (hitIndexList.isEmpty()) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < hitIndexList.size(); i++) {
            int index = hitIndexList.get(i);
            if (i == 0) path.moveTo(centerX(index), centerY(index));
            else path.lineTo(centerX(index), centerY(index));
        }
        if (drawing) {
            path.lineTo(fingerX, fingerY);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(accent);
        canvas.drawPath(path, paint);
    }
}
