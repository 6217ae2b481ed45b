/*
 * Runs the password jobs end to end under Robolectric against a test server that `server()` starts
 * before each test, with `AppRun.answered()` run after each. `logIn` types credentials on the
 * login pager and clicks the button. `openModifyPassword` builds the settings screen and clicks
 * its modify-password row to reach `ModifyPasswordActivity`. `submit` fills the password fields
 * and presses the title bar's right button. Each test chains these steps, then checks which
 * activity was started, the latest toast, the stored login parameters, and whether a fresh login
 * with the old or new password reaches `MainActivity`.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import com.talvidor.crmv.AppRun
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.viewModels.SystemSettingModel
import com.talvidor.crmv.widget.WaitDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job: change the password from the security centre, or reset it at the first login. */
@RunWith(RobolectricTestRunner::class)
class PasswordJobsTest {
    /**
     * JUnit runs this after every test in the class, including tests whose assertions failed.
     */
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    @Before
    fun server() {
        AppRun.startServer()
        // Stores the privacy-policy agreement as true before any activity is built, so every test
        // starts with that flag already set in shared preferences.
        SharedPreferencesHelper.putAgreePrivacyPolicy(RuntimeEnvironment.getApplication(), true)
    }

    /** Logs in on LoginActivity as a user does: e-mail and password typed, the login button clicked. */
    private fun logIn(email: String, password: String): LoginActivity {
        // `setup()` drives the activity through create, start and resume, so its views exist and
        // are laid out before fields are typed into.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The e-mail page of the login pager (the one with the experience link).
        val pager = login.findViewById<ViewGroup>(R.id.login_viewpager)
        // The pager holds several page views. The one used is the first child that contains an
        // `experience_text_view`; `first` throws `NoSuchElementException` if no page has one.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.findViewById<View>(R.id.experience_text_view) != null }
        page.findViewById<EditText>(R.id.login_username).setText(email)
        page.findViewById<EditText>(R.id.login_password).setText(password)
        page.findViewById<View>(R.id.login_loginbtn).performClick()
        // The settle condition accepts either outcome of a login. One is any started activity, the
        // normal path to `MainActivity`. The other is a showing dialog that is not the
        // `WaitDialog`, the reset prompt of a first login. `peekNextStartedActivity` leaves the
        // intent queued, so callers can still take it with `nextStartedActivity`.
        AppRun.settle(5000) {
            shadowOf(login).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog().let { it != null && it.isShowing && it !is WaitDialog }
        }
        // The `LoginActivity` is returned so callers can read the intent it started or the dialog
        // it shows.
        return login
    }

    /** The security centre as the mine page opens it, with its modify-password row clicked. */
    private fun openModifyPassword(): ModifyPasswordActivity {
        // Builds `SystemSettingActivity` directly with the int extra 2 under `SETTING_TYPE`. The
        // row search below fails unless this list contains the modify-password entry.
        val intent = Intent(RuntimeEnvironment.getApplication(), SystemSettingActivity::class.java).putExtra("SETTING_TYPE", 2)
        val settings = Robolectric.buildActivity(SystemSettingActivity::class.java, intent).setup().get()
        val list = settings.findViewById<ListView>(R.id.list_view)
        // Picks the row by its model's `operationType` rather than its label, so a changed title
        // does not break the lookup. `first` throws if no row matches.
        val row = (0 until list.adapter.count).first {
            (list.adapter.getItem(it) as SystemSettingModel).operationType == SystemSettingModel.OperationType.MODIFY_PASSWORD
        }
        // Passing a null view and id 0 is enough here: only the position decides which row is
        // clicked.
        list.performItemClick(null, row, 0)
        return AppRun.follow(settings, ModifyPasswordActivity::class.java)
    }

    /**
     * A null `old` leaves the old-password field untouched. The first-login reset relies on this
     * because that field is prefilled and disabled.
     */
    private fun submit(screen: Activity, old: String?, new: String, confirm: String) {
        if (old != null) screen.findViewById<EditText>(R.id.old_password_edit_text).setText(old)
        screen.findViewById<EditText>(R.id.new_password_edit_text).setText(new)
        screen.findViewById<EditText>(R.id.confirm_new_password_edit_text).setText(confirm)
        // The title bar's right button is the submit action of the password screen.
        screen.findViewById<View>(R.id.right_layout).performClick()
    }

    @Test
    fun changePasswordLogsOutAndTheNewPasswordLogsIn() {
        val login = logIn("alice@acme.test", "alice123")
        // `nextStartedActivity` takes the login's `MainActivity` intent off the queue before the
        // modify screen is opened.
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)

        val modify = openModifyPassword()
        submit(modify, "alice123", "alice456", "alice456")
        // Settles until the modify screen starts an activity, which a successful change does by
        // sending the user back to login.
        AppRun.settle(5000) { shadowOf(modify).peekNextStartedActivity() != null }

        assertEquals(LoginActivity::class.java.name, shadowOf(modify).nextStartedActivity.component?.className)
        assertTrue(modify.isFinishing)
        // After the change, the login parameters in shared preferences hold the new password
        // rather than the old one.
        assertEquals("alice456", SharedPreferencesHelper.getLoginParam(modify)?.get("password"))
        // A second `logIn` with the new password reaching `MainActivity` shows the server accepted
        // the change.
        assertEquals(MainActivity::class.java.name, shadowOf(logIn("alice@acme.test", "alice456")).nextStartedActivity?.component?.className)
    }

    @Test
    fun firstLoginAsksForANewPasswordBeforeTheMainScreen() {
        // This account's first login ends `logIn`'s settle on the reset dialog instead of a
        // started activity.
        val login = logIn("bob@birch.test", "bob12345")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The dialog's confirm button is its last text view.
        val texts = ArrayList<View>()
        // `FIND_VIEWS_WITH_TEXT` matches every view whose text contains the confirm string,
        // ignoring case, so more than one view can match.
        dialog.window!!.decorView.findViewsWithText(texts, LanguagesHelper.remindConfirm, View.FIND_VIEWS_WITH_TEXT)
        texts.last().performClick()
        // Following from the login screen yields the reset screen that the dialog's confirm
        // opened.
        val reset = AppRun.follow(login, ModifyPasswordActivity::class.java)

        val old = reset.findViewById<EditText>(R.id.old_password_edit_text)
        // The reset screen prefills the old password with the one just typed at login and disables
        // the field, so the user cannot change it.
        assertEquals("bob12345", old.text.toString())
        assertFalse(old.isEnabled)
        // Pressing back must not finish the screen: a first login cannot skip the reset.
        reset.onBackPressed()
        assertFalse(reset.isFinishing)

        // `old` is null so the prefilled, disabled old-password field stays as the screen set it.
        submit(reset, null, "bob67890", "bob67890")
        AppRun.settle(5000) { shadowOf(reset).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(reset).nextStartedActivity.component?.className)
        // The server no longer asks for a reset: the new password goes straight to the main screen.
        assertEquals(MainActivity::class.java.name, shadowOf(logIn("bob@birch.test", "bob67890")).nextStartedActivity?.component?.className)
    }

    @Test
    fun wrongOldPasswordShowsTheServersMessage() {
        // Reads and drops the intent the login queued, so it is not left for the final
        // `nextStartedActivity` check on the modify screen.
        shadowOf(logIn("alice@acme.test", "alice123")).nextStartedActivity
        val modify = openModifyPassword()
        submit(modify, "wrong999", "alice456", "alice456")
        // Settles until any toast exists; the server's refusal is expected to be shown as one.
        AppRun.settle(5000) { ShadowToast.getTextOfLatestToast() != null }

        // The expected text is the server's own message string, not a `LanguagesHelper` hint, so
        // the screen shows the server's message as it arrives.
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(modify.isFinishing)
        // No activity was started: the screen stays open for another try.
        assertEquals(null, shadowOf(modify).nextStartedActivity)
    }

    @Test
    fun theAppsOwnChecksStopTheRequest() {
        logIn("alice@acme.test", "alice123")
        val modify = openModifyPassword()
        // Each case holds old password, new password and the expected hint. `"abcdefgh"` is a new
        // password the app refuses by format. `"alice456"` passes the format check, so only the
        // mismatched confirmation fails in the last case.
        val cases = listOf(
                Triple("", "alice456", LanguagesHelper.hintOldPasswordCanNotBeEmpty),
                Triple("alice123", "", LanguagesHelper.hintNewPasswordCanNotBeEmpty),
                Triple("alice123", "abcdefgh", LanguagesHelper.hintNewPasswordFormatError),
                Triple("alice123", "alice456", LanguagesHelper.hintConfirmNewPasswordFailure))
        for ((old, new, hint) in cases) {
            // The confirmation equals the new password, except in the mismatch case, where it is
            // `"alice789"` against `"alice456"`.
            submit(modify, old, new, if (hint == LanguagesHelper.hintConfirmNewPasswordFailure) "alice789" else new)
            // A short settle is enough because these checks are expected to stop before any
            // request is made.
            AppRun.settle(100)
            assertEquals(hint, ShadowToast.getTextOfLatestToast())
        }
        // An empty confirmation is checked on its own. In the loop's second case the confirmation
        // is also empty, yet the new-password-empty hint wins, which shows the new password is
        // checked before its confirmation.
        submit(modify, "alice123", "alice456", "")
        AppRun.settle(100)
        assertEquals(LanguagesHelper.hintConfirmNewPasswordCanNotBeEmpty, ShadowToast.getTextOfLatestToast())
        // Nothing was sent: the old password still logs in.
        assertEquals(MainActivity::class.java.name, shadowOf(logIn("alice@acme.test", "alice123")).nextStartedActivity?.component?.className)
    }
}
