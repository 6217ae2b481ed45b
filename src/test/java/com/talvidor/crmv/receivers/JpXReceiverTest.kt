/*
 * Sends notification-type push intents straight to JpXReceiver.onReceive. It then reads the badge
 * count that the receiver keeps under BagerNum in the GG_BadgerNum preferences.
 */
package com.talvidor.crmv.receivers

import android.content.Intent
import cn.jpush.android.service.JPushMessageReceiver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JpXReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each push carries "hello" as its content and the given JSON, or null, as its extras.
     */
    private fun push(extras: String?) = JpXReceiver().onReceive(app, Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE)
        .putExtra(JPushMessageReceiver.EXTRA_TYPE, JPushMessageReceiver.TYPE_NOTIFICATION)
        .putExtra(JPushMessageReceiver.EXTRA_CONTENT, "hello")
        .putExtra(JPushMessageReceiver.EXTRA_EXTRAS, extras))

    private fun badge() = app.getSharedPreferences("GG_BadgerNum", 0).getInt("BagerNum", 0)

    @Test
    fun aPushWithoutExtrasLeavesTheBadgeAndOthersRaiseIt() {
        push(null)
        assertEquals(0, badge())
        push("""{"moduleId":"customer","id":"101"}""")
        push("""{"moduleId":"my_task_wf"}""")
        // A push with no extras changes nothing, while the customer and my_task_wf pushes each add
        // one.
        assertEquals(2, badge())
        push("""{"moduleId":"bulletin"}""")
        // A bulletin push leaves the count at 2.
        assertEquals(2, badge())
    }
}
