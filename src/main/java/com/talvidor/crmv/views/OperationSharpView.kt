/*
 * Draws a white rounded box with a small triangular pointer on its top edge near the right. The
 * drawing runs in onDraw, so the children are drawn on top of it. Every draw rebuilds the path
 * from the current width and height, so the shape follows size changes.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.talvidor.crmv.helper.DeviceHelper

class OperationSharpView : RelativeLayout{

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    // A layout skips its own onDraw unless told otherwise, and the bubble is drawn there.
    init {
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // sharpBottomHeight is also the radius of all four corners. sharpTopHeight is the
        // pointer's height, so the box body starts that far below the top edge.
        val sharpBottomHeight = DeviceHelper.getPixel(context, 7f).toFloat()
        val sharpTopHeight = DeviceHelper.getPixel(context, 7f).toFloat()
        val sharpWidth = DeviceHelper.getPixel(context, 12f).toFloat()
        val anchorPadding = DeviceHelper.getPixel(context, 20f).toFloat()

        // White rounded box starting below the pointer, with the pointer tip at the very top
        val path = Path()
        path.moveTo(0f, sharpTopHeight + sharpBottomHeight)
        path.arcTo(0f, sharpTopHeight, sharpBottomHeight * 2, sharpTopHeight + sharpBottomHeight * 2, 180f, 90f, false)
        // The pointer's tip sits at x = width - anchorPadding, y = 0, and its base lies sharpWidth
        // wide on the box top. With 20 and 12 passed to getPixel, the tip is 20 from the right
        // edge and the base spans 14 to 26 from it, in the same units.
        path.lineTo(width - anchorPadding - sharpWidth / 2, sharpTopHeight)
        path.lineTo(width - anchorPadding, 0f)
        path.lineTo(width - (anchorPadding - sharpWidth / 2), sharpTopHeight)
        path.lineTo(width - sharpBottomHeight, sharpTopHeight)
        // Each arcTo sweeps 90 degrees inside a square of side 2 × sharpBottomHeight. Passing
        // false joins each arc to the line before it, which keeps the outline as one contour.
        path.arcTo(width - sharpBottomHeight * 2, sharpTopHeight, width.toFloat(), sharpTopHeight + sharpBottomHeight * 2, 270f, 90f, false)
        path.lineTo(width.toFloat(), height - sharpBottomHeight)
        path.arcTo(width - sharpBottomHeight * 2, height - sharpBottomHeight * 2, width.toFloat(), height.toFloat(), 0f, 90f, false)
        path.lineTo(sharpBottomHeight, height.toFloat())
        path.arcTo(0f, height - sharpBottomHeight * 2, sharpBottomHeight * 2, height.toFloat(), 90f, 90f, false)
        path.close()

        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        canvas.drawPath(path, paint)
    }
}
