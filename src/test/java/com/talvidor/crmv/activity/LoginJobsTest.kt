/*
 * Covers login screen jobs against AppRun's test server: success and the saved login, the register
 * link, the server's error message, field checks done before any request, the logged-in-elsewhere
 * notice, the privacy prompt and a first login that must reset its password. LoginScreen holds the
 * shared steps: it reaches the screen from the launcher, picks a pager page by a marker view,
 * fills the company page, and finds and taps a Work tab menu, opening closed groups when needed.
 * Other test classes reach the main screen through openMain and tapWorkMenu.
 */
package com.talvidor.crmv.activity

import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.talvidor.crmv.AppRun
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.widget.PopUpPromptDialog
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Logging in on LoginActivity, reached from the launcher with no saved login. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    @Test
    fun anAccountAndItsPasswordOpenTheMainScreenAndTheLoginIsSaved() {
        AppRun.startServer()
        val login = LoginScreen.open()
        LoginScreen.logIn(login, "acme", "alice", "alice123")
        AppRun.settle { shadowOf(login).peekNextStartedActivity() != null }
        val main = AppRun.follow(login, MainActivity::class.java)
        assertTrue(login.isFinishing)
        // A successful login saves the account in the login parameters; a failed one leaves
        // getLoginParam returning null, as the wrong password test checks.
        assertEquals("alice", SharedPreferencesHelper.getLoginParam(login)!!["account"])
        assertEquals("Alice Wang", LoginHelper.accountModel.name)
        AppRun.settle(1500)
        // The main screen must still be open after 1500 ms, so nothing sends the user back to
        // login right after logging in.
        assertFalse(main.isFinishing)
    }

    @Test
    fun theRegisterLinkOpensTheServedRegistrationPage() {
        AppRun.startServer()
        val login = LoginScreen.open()
        LoginScreen.page(login, 0).findViewById<View>(R.id.test_tv).performClick()
        val web = AppRun.follow(login, WebViewActivity::class.java)
        val url = shadowOf(web.findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadedUrl
        assertEquals("http://e.sample-host.example:4000/register", url)
        // The page is fetched straight from the test server as well, because the WebView shadow
        // only records the URL and loads nothing.
        assertTrue((URL(url).openConnection() as HttpURLConnection).inputStream.bufferedReader().readText().contains("<h1>Register</h1>"))
    }

    @Test
    fun aWrongPasswordShowsTheServersMessageAndStays() {
        AppRun.startServer()
        val login = LoginScreen.open()
        LoginScreen.logIn(login, "acme", "alice", "wrong")
        AppRun.settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
        assertNull(SharedPreferencesHelper.getLoginParam(login))
    }

    @Test
    fun emptyFieldsAreRefusedBeforeAnyRequest() {
        AppRun.startServer()
        val login = LoginScreen.open()
        val emailPage = LoginScreen.page(login, 0)
        emailPage.findViewById<View>(R.id.login_loginbtn).performClick()
        assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast())
        emailPage.findViewById<EditText>(R.id.login_username).setText("alice@acme.test")
        emailPage.findViewById<EditText>(R.id.login_password).setText("")
        emailPage.findViewById<View>(R.id.login_loginbtn).performClick()
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast())
        // An empty string, unlike null, clears the company field, so the third check is the
        // company account rule.
        LoginScreen.logIn(login, "", "alice", "alice123")
        assertEquals("企业账号不能为空", ShadowToast.getTextOfLatestToast())
        AppRun.settle(300)
        // The 300 ms wait would let a request that had started finish; no activity is started.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun aLoginTakenOverByAnotherDeviceShowsTheLoggedInElsewhereNotice() {
        val server = AppRun.startServer()
        val login = LoginScreen.open()
        LoginScreen.logIn(login, "acme", "alice", "alice123")
        AppRun.settle { shadowOf(login).peekNextStartedActivity() != null }
        AppRun.follow(login, MainActivity::class.java)
        AppRun.settle(1000)

        val other = URL(server.baseUrl() + "login").openConnection() as HttpURLConnection
        other.requestMethod = "POST"
        other.doOutput = true
        // A second login for the same account, posted straight to the server with another mac
        // value, takes over the session.
        other.outputStream.use { it.write("userId=acme&account=alice&password=alice123&mac=other-phone".toByteArray()) }
        assertEquals(200, other.responseCode)

        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Old starts are cleared so that the search below sees only what the new main screen
        // starts.
        app.clearNextStartedActivities()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        var notice: Intent? = null
        AppRun.settle {
            // generateSequence takes started intents off the queue until it finds the
            // LoginActivity one or the queue is empty; any intent before it is dropped.
            notice = generateSequence { app.nextStartedActivity }.firstOrNull { it.component?.className == LoginActivity::class.java.name }
            notice != null
        }
        // Dialogs are reset so that only those shown by the login screen the notice opens are
        // checked.
        ShadowDialog.reset()
        Robolectric.buildActivity(LoginActivity::class.java, notice).setup()
        assertTrue(ShadowDialog.getShownDialogs().any {
            it.isShowing && AppRun.withText(it.window!!.decorView, "该账号在其他设备登录，导致您退出登录！") != null
        })
    }

    @Test
    fun thePrivacyPromptShowsUntilItIsAgreedTo() {
        AppRun.startServer()
        val login = LoginScreen.open()
        // The prompt shows on the first open; its confirm button stores the agreement.
        val prompt = ShadowDialog.getShownDialogs().first { it is PopUpPromptDialog && it.isShowing }
        prompt.findViewById<TextView>(R.id.confirm_text_view).performClick()
        assertTrue(SharedPreferencesHelper.getAgreePrivacyPolicy(login))
        ShadowDialog.reset()
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        AppRun.settle(300)
        // A second login screen, opened once the agreement is stored, shows no privacy prompt.
        assertTrue(ShadowDialog.getShownDialogs().none { it is PopUpPromptDialog })
    }

    @Test
    fun aFirstLoginLeadsToThePasswordResetScreen() {
        AppRun.startServer()
        val login = LoginScreen.open()
        LoginScreen.logIn(login, "birch", "bob", "bob12345")
        // ?.let yields null while no dialog exists, so the wait goes on until the latest dialog
        // shows the reset message.
        AppRun.settle { ShadowDialog.getLatestDialog()?.let { AppRun.withText(it.window!!.decorView, LanguagesHelper.remindResetPasswordMessage) } != null }
        AppRun.withText(ShadowDialog.getLatestDialog().window!!.decorView, LanguagesHelper.remindConfirm)!!.performClick()
        val reset = shadowOf(login).nextStartedActivity
        assertEquals(ModifyPasswordActivity::class.java.name, reset.component!!.className)
        assertTrue(reset.getBooleanExtra("IS_RESET_PASSWORD", false))
        // A login that must reset its password saves the account with an empty password.
        assertEquals("", SharedPreferencesHelper.getLoginParam(login)!!["password"])
    }
}

/** The login screen as a user reaches and fills it. */
object LoginScreen {
    /** From the launcher with no saved login. */
    fun open(): LoginActivity {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, AppRun.launcherIntent()).setup().get()
        // The short settle lets the login screen finish setting up, for example showing the
        // privacy prompt, before callers use it.
        return AppRun.follow(launch, LoginActivity::class.java).also { AppRun.settle(300) }
    }

    /** Page 0 is the e-mail login, page 1 the company login. */
    fun page(login: LoginActivity, index: Int): View {
        val pager = login.findViewById<ViewPager>(R.id.login_viewpager)
        // The marker view is checked so the returned child is the requested page. Index 1 looks
        // for the company list icon and any other index for the experience link.
        pager.currentItem = index
        val marker = if (index == 1) R.id.company_list_image_view else R.id.experience_text_view
        return (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.findViewById<View>(marker) != null }
    }

    /** On the company page; a null [userId] keeps the company shown. */
    fun logIn(login: LoginActivity, userId: String?, account: String, password: String) {
        val page = page(login, 1)
        if (userId != null) page.findViewById<EditText>(R.id.login_username).setText(userId)
        page.findViewById<EditText>(R.id.login_account).setText(account)
        page.findViewById<EditText>(R.id.login_password).setText(password)
        page.findViewById<View>(R.id.login_loginbtn).performClick()
    }

    /** From the launcher, logged in on the company page: the main screen that the login opens. */
    fun openMain(userId: String = "acme", account: String = "alice", password: String = "alice123"): MainActivity {
        val login = open()
        logIn(login, userId, account, password)
        AppRun.settle { shadowOf(login).peekNextStartedActivity() != null }
        return AppRun.follow(login, MainActivity::class.java)
    }

    /** On [main]'s Work tab, a tap on the menu titled [title]; [main] then holds the intent it started. */
    fun tapWorkMenu(main: MainActivity, title: String) {
        main.findViewById<View>(R.id.work_radio_button).performClick()
        // Waits up to 20000 ms for either the title or "Customers" to show, which means the Work
        // menus have loaded; the title may still be inside a closed group.
        AppRun.settle(20000) { AppRun.withText(main.window.decorView, title) != null || AppRun.withText(main.window.decorView, "Customers") != null }
        if (AppRun.withText(main.window.decorView, title) == null) expandWorkGroups(main.window.decorView)
        AppRun.settle { AppRun.withText(main.window.decorView, title) != null }
        var item = AppRun.withText(main.window.decorView, title) ?: throw AssertionError("no menu $title on the Work tab")
        // The text view itself may have no listener, so the climb goes up to the nearest ancestor
        // that has one and taps it.
        while (!item.hasOnClickListeners()) item = item.parent as View
        item.performClick()
    }

    /** Opens the Work tab's closed groups (a closed group shows its first four menus and the open icon). */
    private fun expandWorkGroups(view: View) {
        // Only a group whose open icon is showing and was created from R.mipmap.work_open is
        // tapped; a group's own children are not searched, and the walk settles 100 ms after each
        // view it visits.
        if (view is com.talvidor.crmv.views.WorkMenuGroupView) view.findViewById<android.widget.ImageView>(R.id.right_image_view)
            .takeIf { it.isShown && org.robolectric.Shadows.shadowOf(it.drawable).createdFromResId == R.mipmap.work_open }?.performClick()
        else if (view is ViewGroup) for (i in 0 until view.childCount) expandWorkGroups(view.getChildAt(i))
        AppRun.settle(100)
    }
}
