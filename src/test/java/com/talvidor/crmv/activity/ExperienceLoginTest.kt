/*
 * Runs the experience (demo) login under Robolectric. The login screen's link opens DemoActivity,
 * the typed account is sent, and a good answer leads to ExperienceLoginActivity, where an edition
 * is picked before MainActivity opens. Before each test, the server is started with the named
 * hosts routed to it, and privacy-policy consent is stored in shared preferences. demoLogin is the
 * common entry point. It waits for either a started activity or a toast, so the same helper serves
 * the success path and both refusal paths.
 */
package com.talvidor.crmv.activity

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import com.talvidor.crmv.AppRun
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Job: the experience (demo) login from the login screen's link, and the edition pick. The fixed
 * demo and cloud hosts that the code names are routed to the server stand-in (JVM proxy setting).
 */
@RunWith(RobolectricTestRunner::class)
class ExperienceLoginTest {
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    @Before
    fun server() {
        // Requests for these three host names go to the local test server started here.
        AppRun.startServer().routeHostsHere("demo.example", "cloud.example", "demo.vendor.example")
        SharedPreferencesHelper.putAgreePrivacyPolicy(RuntimeEnvironment.getApplication(), true)
    }

    /** The login screen's experience link, then the demo account typed and the login button clicked. */
    private fun demoLogin(userId: String, password: String): DemoActivity {
        // A fresh LoginActivity is built on each call, and setup() runs it through create, start
        // and resume.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.experience_text_view).performClick()
        val demo = AppRun.follow(login, DemoActivity::class.java)
        demo.findViewById<EditText>(R.id.demo_login_username).setText(userId)
        demo.findViewById<EditText>(R.id.demo_login_password).setText(password)
        demo.findViewById<View>(R.id.login_loginbtn).performClick()
        // This waits up to 5000 ms for either outcome. A started activity means the account was
        // accepted, and a toast means the input or the server refused it.
        AppRun.settle(5000) { shadowOf(demo).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null }
        return demo
    }

    /**
     * This is a depth-first search in child order that returns the first Button in the tree, or
     * null if there is none. The experience screen's login button is found by type rather than by
     * id.
     */
    private fun loginButton(root: View): Button? =
            root as? Button ?: (root as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { loginButton(group.getChildAt(it)) } }

    @Test
    fun demoAccountAndEditionOpenTheMainScreen() {
        val experience = AppRun.follow(demoLogin("13800000000", "trial123"), ExperienceLoginActivity::class.java)
        val spinner = experience.findViewById<Spinner>(R.id.demo_spinner)
        // The spinner only gets its editions once they arrive, so the wait needs the adapter both
        // set and non-empty.
        AppRun.settle(5000) { spinner.adapter != null && spinner.adapter.count > 0 }
        assertEquals("Standard edition", spinner.adapter.getItem(0).toString())

        // The `!!` fails the test outright if the window holds no Button.
        loginButton(experience.window.decorView)!!.performClick()
        AppRun.settle(5000) { shadowOf(experience).peekNextStartedActivity() != null }
        AppRun.follow(experience, MainActivity::class.java)
        assertEquals("Demo Manager", LoginHelper.accountModel.name)
        // The demo account is kept for the next visit of the demo screen.
        assertEquals("13800000000", SharedPreferencesHelper.getExperienceLoginParam(experience)?.get("userId"))
    }

    @Test
    fun wrongDemoPasswordShowsTheServersMessage() {
        val demo = demoLogin("13800000000", "wrong")
        assertEquals("体验账号或密码错误", ShadowToast.getTextOfLatestToast())
        // Nothing was started, so the queue of started activities is empty after the refused
        // login.
        assertEquals(null, shadowOf(demo).nextStartedActivity)
    }

    @Test
    fun demoScreenChecksItsInput() {
        // An empty user id goes through the same helper, so demoLogin returns on the toast rather
        // than on a started activity.
        val demo = demoLogin("", "trial123")
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast())
        demo.findViewById<EditText>(R.id.demo_login_username).setText("13800000000")
        demo.findViewById<EditText>(R.id.demo_login_password).setText("")
        // No wait follows this click, so the password check must show its toast synchronously on
        // the click.
        demo.findViewById<View>(R.id.login_loginbtn).performClick()
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast())
    }
}
