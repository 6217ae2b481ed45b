/*
 * Checks the launcher with no saved login: it must finish itself and open the login screen, whose
 * pager has pages and whose window holds a password field.
 */
package com.talvidor.crmv.activity

import android.support.v4.view.ViewPager
import android.widget.EditText
import com.talvidor.crmv.AppRun
import com.talvidor.crmv.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    @Test
    fun withNoSavedLoginTheLauncherOpensTheLoginScreen() {
        AppRun.startServer()
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, AppRun.launcherIntent()).setup().get()
        // Gives the launcher time to decide that there is no saved login before its started
        // activity is followed.
        AppRun.settle(500)
        val login = AppRun.follow(launch, LoginActivity::class.java)
        assertTrue(launch.isFinishing)
        val pager = login.findViewById<ViewPager>(R.id.login_viewpager)
        assertTrue(pager.adapter!!.count > 0)
        assertNotNull(login.window.decorView.findViewById<EditText>(R.id.login_password))
    }
}
