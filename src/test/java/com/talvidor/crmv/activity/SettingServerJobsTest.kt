/*
 * Drives the server-address screen through Robolectric. Each test opens the screen from the login
 * screen, types an address and taps confirm. It then checks the activity's state and what
 * SharedPreferencesHelper stored. The first test starts a local server and confirms its host and
 * port. It then follows the saved address into a fresh activity's history list, and into UrlHelper
 * after the application's onCreate runs again. The second test confirms an empty address and then
 * an unreachable one, and expects the refusal toast, an open screen and nothing stored.
 */
package com.talvidor.crmv.activity

import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.talvidor.crmv.AppRun
import com.talvidor.crmv.R
import com.talvidor.crmv.WbwyApp
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Setting the server address on SettingServerActivity, opened from LoginActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingServerJobsTest {
    /**
     * Runs after every test in this class, whether the test passed or failed.
     */
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    /**
     * Reaches the screen as a user would: the set-service button on the login screen's first page,
     * then the activity that tap started.
     */
    private fun openSetting(): SettingServerActivity {
        val login = LoginScreen.open()
        LoginScreen.page(login, 0).findViewById<View>(R.id.login_set_service_button).performClick()
        return AppRun.follow(login, SettingServerActivity::class.java)
    }

    private fun confirm(setting: SettingServerActivity, address: String) {
        setting.findViewById<EditText>(R.id.server_edit_text).setText(address)
        setting.findViewById<View>(R.id.confirm_text_view).performClick()
    }

    @Test
    fun aWorkingAddressIsSavedListedAndInForceAfterARestart() {
        val server = AppRun.startServer()
        val app = RuntimeEnvironment.getApplication()
        // Clears the stored address first, so later reads reflect only what the confirm wrote.
        SharedPreferencesHelper.putServiceAddress(app, "")
        val setting = openSetting()
        // No scheme is typed, yet the assertion below expects server.baseUrl(), so the screen
        // completes the address before saving it.
        confirm(setting, "127.0.0.1:${server.port()}")
        AppRun.settle { setting.isFinishing }
        assertTrue(setting.isFinishing)
        assertEquals(server.baseUrl(), SharedPreferencesHelper.getServiceAddress(app))

        // A new instance must list the confirmed address as the only history entry.
        val again = Robolectric.buildActivity(SettingServerActivity::class.java).setup().get()
        val history = again.findViewById<ListView>(R.id.history_list_view)
        assertEquals(listOf(server.baseUrl()), (0 until history.adapter.count).map { history.adapter.getItem(it) })

        // A sentinel value, so the equality below holds only if onCreate reloaded the saved
        // address.
        UrlHelper.serviceAddress = "http://unset/"
        (app as WbwyApp).onCreate()
        assertEquals(server.baseUrl(), UrlHelper.serviceAddress)
    }

    @Test
    fun anEmptyOrDeadAddressIsRefusedAndNothingIsSaved() {
        AppRun.startServer()
        val app = RuntimeEnvironment.getApplication()
        SharedPreferencesHelper.putServiceAddress(app, "")
        val setting = openSetting()
        confirm(setting, "")
        assertEquals("服务器不可用!", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        confirm(setting, "127.0.0.1:1")
        // The unreachable address is refused only after the attempt, so the test settles until a
        // toast appears.
        AppRun.settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("服务器不可用!", ShadowToast.getTextOfLatestToast())
        assertFalse(setting.isFinishing)
        assertNull(SharedPreferencesHelper.getServiceAddress(app))
        assertNull(SharedPreferencesHelper.getHistoryServer(app))
    }
}
