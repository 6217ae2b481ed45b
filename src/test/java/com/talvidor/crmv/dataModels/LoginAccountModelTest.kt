/*
 * Logs in against AppRun's server and checks the fields LoginHelper.accountModel reads from the
 * response. These are the user id, a non-empty token, the employee id and name, the branch id, the
 * jpush tags and locusStartTime.
 */
package com.talvidor.crmv.dataModels

import com.talvidor.crmv.AppRun
import com.talvidor.crmv.helper.LoginHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginAccountModelTest {
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    @Test
    fun theAccountIsReadFromTheLoginResponse() {
        AppRun.startServer()
        assertTrue(AppRun.login())
        val account = LoginHelper.accountModel
        assertEquals("acme", account.userId)
        // Only non-emptiness is checked, because the server hands out a new token on each login.
        assertTrue(account.authToken.isNotEmpty())
        assertEquals(1, account.id)
        assertEquals("Alice Wang", account.name)
        assertEquals(10, account.branchId)
        assertEquals(listOf("acme"), account.jpushTags)
        assertEquals("08:00", account.locusStartTime)
    }
}
