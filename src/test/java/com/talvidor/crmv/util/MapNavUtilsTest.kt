/*
 * Checks the intent that goBaiduMap starts: its package, the bdapp scheme, and a destination query
 * made of the coordinates followed by |name:. The region query must be empty.
 */
package com.talvidor.crmv.util

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapNavUtilsTest {
    @Test
    fun baiduNavigationLinkKeepsNameAndRegionApart() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        MapNavUtils.goBaiduMap(activity, 31.2, 121.5, "Home")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.baidu.BaiduMap", intent.`package`)
        assertEquals("bdapp", intent.data!!.scheme)
        assertTrue(intent.data!!.getQueryParameter("destination")!!.endsWith("|name:Home"))
        // The region is present but empty, so the place name is not carried there.
        assertEquals("", intent.data!!.getQueryParameter("region"))
    }

    @Test
    fun baiduNavigationLinkKeepsTheWholeDestinationName() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        MapNavUtils.goBaiduMap(activity, 31.2, 121.5, "Smith & Sons #2")
        val intent = shadowOf(activity).nextStartedActivity
        // Both & and # are kept, so the name is encoded inside the query; unencoded, & would start
        // a new parameter and # a fragment.
        assertEquals("Smith & Sons #2", intent.data!!.getQueryParameter("destination")!!.substringAfter("|name:"))
    }
}
