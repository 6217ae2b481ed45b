/*
 * Runs the gesture lock jobs against AppRun's test server: each test logs in through the real
 * login screen, turns the lock on and sets a pattern in the security centre, then starts the app
 * again from the launcher to reach the unlock screen. Patterns are drawn as synthetic touch events
 * on the PatternLockerView, and the results are read from the screen title, the latest toast or
 * dialog, and LoginHelper.accountModel. The security centre does not get a finished screen's
 * result by itself, so setGesture hands it back with receiveResult before other rows are clicked.
 */
package com.talvidor.crmv.activity

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.github.ihsg.patternlocker.PatternLockerView
import com.talvidor.crmv.AppRun
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.toMD5
import com.talvidor.crmv.viewModels.SystemSettingModel
import com.talvidor.crmv.viewModels.SystemSettingModel.OperationType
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Job: set, change and unlock the gesture lock (security centre, and the main screen's unlock). */
@RunWith(RobolectricTestRunner::class)
class GestureLockTest {
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    @Before
    fun server() {
        AppRun.startServer().routeHostsHere("cloud.example")
        // The privacy policy is marked as agreed so that no privacy prompt is shown during these
        // tests.
        SharedPreferencesHelper.putAgreePrivacyPolicy(RuntimeEnvironment.getApplication(), true)
        // The user granted storage earlier, so the main screen asks for nothing before the gesture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun logIn(email: String, password: String) {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The e-mail page of the login pager (the one with the experience link).
        val pager = login.findViewById<ViewGroup>(R.id.login_viewpager)
        // The pager's children are not looked up by position; the e-mail page is the child that
        // contains the experience link.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.findViewById<View>(R.id.experience_text_view) != null }
        page.findViewById<EditText>(R.id.login_username).setText(email)
        page.findViewById<EditText>(R.id.login_password).setText(password)
        page.findViewById<View>(R.id.login_loginbtn).performClick()
        // The login request runs on the test server, so the test waits up to 5000 ms for a started
        // activity, then takes it off the queue and checks that it is the main screen.
        AppRun.settle(5000) { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity?.component?.className)
    }

    /** The security centre as the mine page opens it. */
    private fun secureCenter(): SystemSettingActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), SystemSettingActivity::class.java).putExtra("SETTING_TYPE", 2)
        return Robolectric.buildActivity(SystemSettingActivity::class.java, intent).setup().get()
    }

    private fun row(settings: SystemSettingActivity, type: OperationType): Int {
        val list = settings.findViewById<ListView>(R.id.list_view)
        // Returns an adapter position, not a child index; first throws NoSuchElementException if
        // the list has no row of that type.
        return (0 until list.adapter.count).first { (list.adapter.getItem(it) as SystemSettingModel).operationType == type }
    }

    private fun clickRow(settings: SystemSettingActivity, type: OperationType): GesturePasswordActivity {
        // The click goes by adapter position with a null view, so it works even when the row is
        // scrolled out of sight.
        settings.findViewById<ListView>(R.id.list_view).performItemClick(null, row(settings, type), 0)
        return AppRun.follow(settings, GesturePasswordActivity::class.java)
    }

    /** Draws [cells] (0-8, row by row) on the pattern view with one finger: down, moves, up. */
    private fun draw(screen: Activity, vararg cells: Int) {
        val view = screen.findViewById<PatternLockerView>(R.id.gesture_lock_view)
        // The 3 × 3 grid is a square on the shorter side, centred in the view. For a 600 × 900
        // view, side is 200 and the grid starts 150 down, so cell 5 (column 2, row 1) is touched
        // at x = 200 × 2.5 = 500 and y = 150 + 200 × 1.5 = 450.
        val side = minOf(view.width, view.height) / 3f
        fun event(action: Int, cell: Int) = MotionEvent.obtain(0, 0, action,
                (view.width - side * 3) / 2 + side * (cell % 3 + 0.5f), (view.height - side * 3) / 2 + side * (cell / 3 + 0.5f), 0)
        // The first cell gets ACTION_DOWN and the rest get ACTION_MOVE; ACTION_UP is sent at the
        // last cell's centre to end the stroke.
        cells.forEachIndexed { i, cell -> view.dispatchTouchEvent(event(if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, cell)) }
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, cells.last()))
        AppRun.settle(100)
    }

    private fun title(screen: Activity) = screen.findViewById<TextView>(R.id.title_text_view).text.toString()

    /**
     * Cells are joined with no separator before hashing, so 0, 1, 2, 5, 8 becomes "01258" and then
     * goes through toMD5; this is the form that accountModel.gesturePaw holds.
     */
    private fun pattern(vararg cells: Int) = cells.joinToString("").toMD5()

    /** Turns the gesture lock on in the security centre and sets [cells] as the gesture there. */
    private fun setGesture(vararg cells: Int): SystemSettingActivity {
        val settings = secureCenter()
        val list = settings.findViewById<ListView>(R.id.list_view)
        val switchRow = row(settings, OperationType.GESTURE_UNLOCK)
        // getChildAt counts only the visible rows, so the adapter position is shifted by
        // firstVisiblePosition to find the switch's row.
        list.getChildAt(switchRow - list.firstVisiblePosition).findViewById<View>(R.id.switch_button).performClick()
        // The gesture rows are clicked only after the account reports the lock as on.
        AppRun.settle(3000) { LoginHelper.accountModel.isGesture }
        val gesture = clickRow(settings, OperationType.GESTURE_SETTING)
        draw(gesture, *cells)
        // A first drawing on the setting screen only asks for the pattern again; the second,
        // matching drawing saves it and finishes the screen.
        assertEquals(LanguagesHelper.uiGesturePasswordPleaseReinputNewGesturePassword, title(gesture))
        draw(gesture, *cells)
        AppRun.settle(3000) { gesture.isFinishing }
        assertTrue(gesture.isFinishing)
        assertEquals(LanguagesHelper.hintOperationSuccess, ShadowToast.getTextOfLatestToast())
        // Android hands the finished screen's result back to the security centre.
        shadowOf(settings).receiveResult(gesture.intent, shadowOf(gesture).resultCode, shadowOf(gesture).resultIntent)
        return settings
    }

    /** The next start from the launcher: the saved login logs in, and the main screen asks for the gesture. */
    private fun nextStartUnlock(): GesturePasswordActivity {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, AppRun.launcherIntent()).setup().get()
        AppRun.settle(3000) { shadowOf(launch).peekNextStartedActivity() != null }
        val main = AppRun.follow(launch, MainActivity::class.java)
        // A saved login takes the launcher straight to the main screen, which then starts the
        // unlock screen.
        return AppRun.follow(main, GesturePasswordActivity::class.java)
    }

    @Test
    fun setGestureThenTheNextStartIsUnlockedByIt() {
        logIn("alice@acme.test", "alice123")
        setGesture(0, 1, 2, 5, 8)

        val unlock = nextStartUnlock()
        assertEquals(pattern(0, 1, 2, 5, 8), LoginHelper.accountModel.gesturePaw)
        draw(unlock, 0, 1, 2, 5, 8)
        assertTrue(unlock.isFinishing)
    }

    @Test
    fun changeGestureChecksTheOldOneAndSavesTheNewOne() {
        logIn("alice@acme.test", "alice123")
        val settings = setGesture(0, 1, 2, 5, 8)

        val modify = clickRow(settings, OperationType.GESTURE_MODIFY)
        // 0, 4, 8, 7 is not the current pattern, so the modify screen only shows its warning and
        // waits for the old pattern.
        draw(modify, 0, 4, 8, 7)
        assertEquals(LanguagesHelper.uiGesturePasswordModifyGestureWarning, title(modify))
        draw(modify, 0, 1, 2, 5, 8)
        assertEquals(LanguagesHelper.uiGesturePasswordPleaseInputNewGesturePassword, title(modify))
        draw(modify, 2, 4, 6, 7)
        draw(modify, 2, 4, 6, 7)
        AppRun.settle(3000) { modify.isFinishing }

        // A fresh login reloads accountModel, so the check below shows that the new pattern
        // outlasted the session.
        logIn("alice@acme.test", "alice123")
        assertEquals(pattern(2, 4, 6, 7), LoginHelper.accountModel.gesturePaw)
    }

    @Test
    fun wrongPatternsShowTheAppsMessages() {
        logIn("alice@acme.test", "alice123")
        val settings = setGesture(0, 1, 2, 5, 8)
        // Setting: a second drawing that differs starts over.
        val again = clickRow(settings, OperationType.GESTURE_MODIFY)
        draw(again, 0, 1, 2, 5, 8)
        // After the old pattern is confirmed, 3, 4, 5, 8 is the first drawing of the new one and
        // 3, 4, 5, 6 the differing second drawing, which brings up the setting warning.
        draw(again, 3, 4, 5, 8)
        draw(again, 3, 4, 5, 6)
        assertEquals(LanguagesHelper.uiGesturePasswordSettingGestureWarning, title(again))
        assertFalse(again.isFinishing)

        // Unlock: each wrong drawing counts down the tries left, and the screen stays.
        val unlock = nextStartUnlock()
        draw(unlock, 6, 7, 8)
        // One wrong drawing leaves "4" tries, which matches five wrong drawings leading to the
        // password dialog in the next test.
        assertEquals(LanguagesHelper.uiGesturePasswordValidateGestureWarning("4"), title(unlock))
        unlock.onBackPressed()
        // Back does not close the unlock screen, so the lock cannot be skipped that way.
        assertFalse(unlock.isFinishing)
    }

    @Test
    fun fiveWrongPatternsAskForTheAccountPasswordWhichClearsTheGesture() {
        logIn("alice@acme.test", "alice123")
        setGesture(0, 1, 2, 5, 8)
        val unlock = nextStartUnlock()
        repeat(5) { draw(unlock, 6, 7, 8) }

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        assertEquals(LanguagesHelper.remindForgetGestureMessage, shadowOf(dialog).message.toString())
        (shadowOf(dialog).view as EditText).setText("alice123")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.settle(1000)
        assertTrue(unlock.isFinishing)

        logIn("alice@acme.test", "alice123")
        // After the password unlock, a new login shows the stored gesture cleared to an empty
        // string.
        assertEquals("", LoginHelper.accountModel.gesturePaw)
    }
}
