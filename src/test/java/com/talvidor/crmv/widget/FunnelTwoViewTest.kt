/*
 * Measures FunnelTwoView under two pairs of measure specs. An exact width of 200 gives a 200 by
 * 200 square even when the height may be up to 500. With an AT_MOST width of 300 and an
 * unspecified height, the view takes the full 300.
 */
package com.talvidor.crmv.widget

import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FunnelTwoViewTest {
    @Test
    fun measuresSquareFromAnExactSideAndOtherwiseByDefault() {
        val view = FunnelTwoView(RuntimeEnvironment.getApplication())
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST))
        assertEquals(200, view.measuredWidth)
        assertEquals(200, view.measuredHeight)
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        assertEquals(300, view.measuredWidth)
    }
}
