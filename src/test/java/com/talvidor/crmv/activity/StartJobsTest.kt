package com.talvidor.crmv.activity

import android.content.Intent
import android.net.Uri
import com.talvidor.crmv.AppRun
import com.talvidor.crmv.helper.LoginHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start with a saved login or a login link (no saved login: LaunchActivityTest). */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    /**
     * Builds and sets up LaunchActivity with the intent, then lets AppRun.settle run, with a limit
     * of 4000, until the activity has started another one. The started intent is only peeked, not
     * taken, so AppRun.follow can still read it.
     */
    private fun launch(intent: Intent): LaunchActivity {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
        AppRun.settle(4000) { shadowOf(launch).peekNextStartedActivity() != null }
        return launch
    }

    @Test
    fun theLoginSavedByTheLoginScreenLogsInAgainAtTheNextStart() {
        AppRun.startServer()
        val login = LoginScreen.open()
        LoginScreen.logIn(login, "acme", "alice", "alice123")
        AppRun.settle { shadowOf(login).peekNextStartedActivity() != null }
        // Unlike peek, nextStartedActivity takes the intent, so the login screen's hand-over to
        // MainActivity is consumed here.
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        // Resetting the type to 0 means the 1 asserted after the second start can only come from
        // that start reading the saved login.
        LoginHelper.encryptionType = 0
        // The token from the first login is kept so the test can show that the second start asked
        // the server for a new one.
        val firstToken = LoginHelper.accountModel.authToken

        val launch = launch(AppRun.launcherIntent())
        AppRun.follow(launch, MainActivity::class.java)
        assertEquals(1, LoginHelper.encryptionType)
        assertEquals("Alice Wang", LoginHelper.accountModel.name)
        assertNotEquals(firstToken, LoginHelper.accountModel.authToken)
    }

    @Test
    fun aLoginLinkLogsInWithItsAccount() {
        AppRun.startServer()
        // The link carries the user id, account and password as query parameters, and setClass
        // routes it straight to LaunchActivity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("crmv://login?userId=acme&account=alice&password=alice123"))
            .setClass(RuntimeEnvironment.getApplication(), LaunchActivity::class.java)
        AppRun.follow(launch(link), MainActivity::class.java)
        assertEquals("acme", LoginHelper.accountModel.userId)
    }

    @Test
    fun aLoginTheServerRefusesOrThatMustChangeItsPasswordOpensTheLoginScreen() {
        AppRun.startServer()
        // The first link gives alice a wrong password, and the second logs in bob of birch. Going
        // by the test name, bob must change his password. Both must end at LoginActivity instead
        // of MainActivity.
        for (link in listOf("userId=acme&account=alice&password=old-one", "userId=birch&account=bob&password=bob12345")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("crmv://login?$link"))
                .setClass(RuntimeEnvironment.getApplication(), LaunchActivity::class.java)
            AppRun.follow(launch(intent), LoginActivity::class.java)
        }
    }
}
