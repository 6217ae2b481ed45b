/*
 * Logs in against AppRun's server and loads the first customer page through BaseStore. It then
 * checks the rows kept, the total and that no next page remains.
 */
package com.talvidor.crmv.store

import com.talvidor.crmv.AppRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseStoreTest {
    @org.junit.After
    fun lastRequestsAnswered() = AppRun.answered()

    @Test
    fun anAppendedPageIsKeptWhenTheListIsEmpty() {
        AppRun.startServer()
        assertTrue(AppRun.login())
        val store = BaseStore("customer")
        var loaded: Boolean? = null
        // Loads page 1 with no filter in append mode. The callback reports whether the load
        // succeeded.
        store.load(1, null, true) { loaded = it }
        AppRun.settle(5000) { loaded != null }
        assertEquals(true, loaded)
        assertEquals(3, store.datas.length())
        assertEquals(3, store.total)
        // All 3 of 3 rows are already loaded, so there is no page after 1.
        assertFalse(store.hasNextPage(1))
    }
}
