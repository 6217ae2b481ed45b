/*
 * Checks that the application's onCreate copies the server address saved in shared preferences
 * into UrlHelper.serviceAddress, and that URLs built afterwards use it as their base.
 */
package com.talvidor.crmv

import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WbwyAppTest {
    @Test
    fun restoresTheSavedServerAddressAtStart() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is WbwyApp)
        SharedPreferencesHelper.putServiceAddress(app, "http://127.0.0.1:8099/")
        // The address is overwritten first, so the assertion can pass only if onCreate restores
        // the saved value.
        UrlHelper.serviceAddress = "http://unset/"
        (app as WbwyApp).onCreate()
        assertEquals("http://127.0.0.1:8099/", UrlHelper.serviceAddress)
        assertEquals("http://127.0.0.1:8099/login", UrlHelper.getLoginUrl())
    }
}
