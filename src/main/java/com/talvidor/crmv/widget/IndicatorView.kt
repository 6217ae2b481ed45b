/*
 * Draws one dot per page of the attached ViewPager in a row centred across the view and
 * vertically, painting the current page's dot in selectedColor and the rest in normalColor.
 * setViewPager moves the page listener from the old pager to the new one and reads the page count
 * and current item once. After that, only onPageSelected changes currentIndex and triggers a
 * redraw. The page count is read again only on the next setViewPager call, not when the adapter's
 * contents change.
 */
package com.talvidor.crmv.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

import com.talvidor.crmv.helper.DeviceHelper

/**
 * Page dots for a ViewPager: one dot per page, centred in the view, the current page's dot drawn
 * in the selected colour. It follows the pager it was last attached to.
 */
class IndicatorView : View {

    private var viewPager: ViewPager? = null
    private var pageCount = 0
    private var currentIndex = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val normalColor = Color.parseColor("#80FFFFFF")
    private val selectedColor = Color.WHITE

    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            currentIndex = position
            invalidate()
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setViewPager(pager: ViewPager?) {
        // Detaching from the previous pager first keeps a replaced pager from moving these dots
        // after a switch; passing null detaches and leaves zero pages.
        this.viewPager?.removeOnPageChangeListener(pageChangeListener)
        this.viewPager = pager
        pager?.addOnPageChangeListener(pageChangeListener)
        pageCount = pager?.adapter?.count ?: 0
        currentIndex = pager?.currentItem ?: 0
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height asks for 16 dp but yields to an exact or smaller limit from the parent
        // through resolveSize; the width takes what the parent offers.
        val desiredHeight = DeviceHelper.getPixel(context, 16f)
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no pager or an empty adapter nothing is drawn, which also avoids the negative gap
        // count that (pageCount - 1) would give.
        if (pageCount <= 0) return
        val radius = DeviceHelper.getPixel(context, 3f).toFloat()
        val spacing = DeviceHelper.getPixel(context, 8f).toFloat()
        // Example: 3 pages give 6 radii plus 2 spacings; the first centre is half the leftover
        // width plus one radius, and each later dot moves right by 2 radii plus 1 spacing.
        val totalWidth = pageCount * radius * 2 + (pageCount - 1) * spacing
        var cx = (width - totalWidth) / 2 + radius
        val cy = height / 2f
        for (i in 0 until pageCount) {
            paint.color = if (i == currentIndex) selectedColor else normalColor
            canvas.drawCircle(cx, cy, radius, paint)
            cx += radius * 2 + spacing
        }
    }
}
