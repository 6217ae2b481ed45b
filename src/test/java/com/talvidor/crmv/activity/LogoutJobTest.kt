/*
 * Signs in through the real login screen, then logs out from the Mine tab's list and checks what
 * logging out leaves behind. The checks cover the main screen finishing, the stored module version
 * being gone, the server refusing a later request, the chat client having no current user, and an
 * empty auth token. Each test calls logIn first, because it starts the server and returns the
 * MainActivity that logOut acts on.
 */
package com.talvidor.crmv.activity

import android.widget.ListView
import android.widget.RadioButton
import com.hyphenate.chat.EMClient
import com.talvidor.crmv.AppRun
import com.talvidor.crmv.R
import com.talvidor.crmv.fragment.MineFragment
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.MineListItemModel
import com.talvidor.crmv.viewModels.MineListItemType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Logging out from the Mine tab of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LogoutJobTest {
    /**
     * Runs after every test, so a request still unanswered when a test ends is reported there
     * rather than in the next test.
     */
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    /**
     * Starts the server, signs in, and follows the started intent to MainActivity. The first
     * settle waits until the login screen has started something, so follow has an intent to take.
     */
    private fun logIn(): MainActivity {
        AppRun.startServer()
        val login = LoginScreen.open()
        LoginScreen.logIn(login, "acme", "alice", "alice123")
        AppRun.settle { shadowOf(login).peekNextStartedActivity() != null }
        val main = AppRun.follow(login, MainActivity::class.java)
        // The fixed settle gives the main screen time to load before the Mine tab is touched.
        AppRun.settle(1000)
        return main
    }

    /** Taps Log out on the Mine tab and follows to the login screen. */
    private fun logOut(main: MainActivity) {
        main.findViewById<RadioButton>(R.id.mine_radio_button).performClick()
        AppRun.settle(300)
        val mine = main.supportFragmentManager.fragments.first { it is MineFragment }
        val list = mine.view!!.findViewById<ListView>(R.id.list_view)
        // Finds the logout row by its model's item type rather than by position, so reordering the
        // Mine list does not break the test. Items that are not MineListItemModel are skipped by
        // the safe cast.
        val logout = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? MineListItemModel)?.itemType == MineListItemType.LOGOUT }
        list.performItemClick(null, logout, 0)
        AppRun.follow(main, LoginActivity::class.java)
    }

    @Test
    fun loggingOutEndsTheSessionClearsTheModuleCacheAndShowsTheLoginScreen() {
        val main = logIn()
        logOut(main)
        assertTrue(main.isFinishing)
        AppRun.settle(1000)
        // Logging out must clear the cached module version, so the lookup gives null.
        assertNull(SharedPreferencesHelper.getModuleVersion(main))
        var answer: Boolean? = null
        // A new post made after logout must fail. answer stays null until the callback runs, which
        // is why the next line settles on it.
        HttpRequestHelper.requestOfPost(UrlHelper.getModuleVersionUrl(), null) { success, _ -> answer = success }
        AppRun.settle { answer != null }
        assertEquals(false, answer)
    }

    @Test
    fun loggingOutSignsOutOfTheChatAndForgetsTheAccount() {
        val main = logIn()
        assertEquals("acme_1", EMClient.getInstance().currentUser)
        assertTrue(LoginHelper.accountModel.authToken.isNotEmpty())
        logOut(main)
        // Chat sign-out and clearing the token can finish after the login screen appears, so the
        // test waits for both before asserting.
        AppRun.settle { EMClient.getInstance().currentUser == null && LoginHelper.accountModel.authToken.isEmpty() }
        assertNull(EMClient.getInstance().currentUser)
        assertEquals("", LoginHelper.accountModel.authToken)
    }
}
