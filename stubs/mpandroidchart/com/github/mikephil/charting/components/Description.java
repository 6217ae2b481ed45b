/*
 * Stand-in for MPAndroidChart 3.x (com.github.mikephil.charting), which no registry here serves.
 * The description text a chart draws, at a given position (px) or else at its bottom right.
 */
package com.github.mikephil.charting.components;

import android.graphics.Paint;

public class Description extends ComponentBase {
    private String text = "Description Label";
    private Paint.Align textAlign = Paint.Align.RIGHT;
    private boolean hasPosition = false;
    private float x;
    private float y;

    public Description() {
        setTextSize(8f);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Paint.Align getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(Paint.Align align) {
        this.textAlign = align;
    }

    public void setPosition(float x, float y) {
        this.hasPosition = true;
        this.x = x;
        this.y = y;
    }

    public boolean hasPosition() {
        return hasPosition;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
