/*
 * Drives the login screen through its company and language pickers under Robolectric and checks
 * that each choice carries into the next login. Both tests share pickFrom, which clicks an opener
 * view, follows the list activity it started, waits for the list's adapter to fill, checks the row
 * names, clicks the chosen row and hands the list's result back to the login activity by hand. The
 * After hook resets the language name on LanguagesHelper, which holds it outside any activity, so
 * the English pick does not reach later tests.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.talvidor.crmv.AppRun
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.viewModels.LoginCompanyListItemModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Picking a company or a language on LoginCompanyListActivity, opened from LoginActivity. */
@RunWith(RobolectricTestRunner::class)
class CompanyLanguageJobsTest {
    @After
    fun backToTheDefaultLanguage() {
        AppRun.answered()
        // The language test leaves LanguagesHelper on English, and nothing else here sets it back.
        LanguagesHelper.languageName = "chs"
    }

    /** Opens the list from [opener] on [login], waits for it and picks the row named [pick]. */
    private fun pickFrom(login: LoginActivity, opener: View, shown: List<String>, pick: String) {
        opener.performClick()
        val list = AppRun.follow(login, LoginCompanyListActivity::class.java)
        val listView = list.findViewById<ListView>(R.id.list_view)
        // The elvis operator covers the adapter not being set yet, so the wait also treats a
        // missing adapter as not ready.
        AppRun.settle { (listView.adapter?.count ?: 0) > 0 }
        val rows = (0 until listView.adapter.count).map { listView.adapter.getItem(it) as LoginCompanyListItemModel }
        assertEquals(shown, rows.map { it.name })
        // The view argument is null because only the position matters here; [pick] must be one of
        // the names asserted just above, or indexOfFirst gives -1.
        listView.performItemClick(null, rows.indexOfFirst { it.name == pick }, 0)
        // Robolectric does not deliver results by itself. This hands the list's result code and
        // intent to the login activity's onActivityResult.
        shadowOf(login).receiveResult(list.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        // This is checked after delivery. The row click must have set RESULT_OK on the list.
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
    }

    @Test
    fun aPickedCompanyIsTheCompanyOfTheNextLogin() {
        AppRun.startServer()
        val login = LoginScreen.open()
        val page = LoginScreen.page(login, 1)
        // The company opener is on page 1 of the login screen's pages, while the language view is
        // on page 0.
        pickFrom(login, page.findViewById(R.id.company_list_image_view), listOf("Acme Trading Co.", "Birch Field Services"), "Acme Trading Co.")
        // The company argument is null here, unlike in the language test, so the account checked
        // at the end depends on the picked row.
        LoginScreen.logIn(login, null, "alice", "alice123")
        // Wait until the login has started its next activity, which happens only after the login
        // request is answered.
        AppRun.settle { shadowOf(login).peekNextStartedActivity() != null }
        AppRun.follow(login, MainActivity::class.java)
        // accountModel is read after MainActivity opens, so its userId reflects the account the
        // login returned.
        assertEquals("acme", LoginHelper.accountModel.userId)
    }

    @Test
    fun aPickedLanguageIsTheLanguageOfTheNextLogin() {
        AppRun.startServer()
        val login = LoginScreen.open()
        val languageView = LoginScreen.page(login, 0).findViewById<TextView>(R.id.language_text_view)
        assertEquals(View.VISIBLE, languageView.visibility)
        pickFrom(login, languageView, listOf("简体中文", "English"), "English")
        assertEquals("English", languageView.text.toString())
        LoginScreen.logIn(login, "acme", "alice", "alice123")
        AppRun.settle { shadowOf(login).peekNextStartedActivity() != null }
        // The tab title comes from LanguagesHelper after login, so it shows that the English
        // strings were the ones loaded.
        assertEquals("Home", LanguagesHelper.uiTabBarMainTitle)
    }
}
