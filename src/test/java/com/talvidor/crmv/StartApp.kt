package com.talvidor.crmv

import android.app.Activity
import com.talvidor.crmv.activity.LaunchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start (README): Robolectric creates WbwyApp from the manifest, the server stand-in
 * runs with the app pointed at it, LaunchActivity starts from the launcher intent, and each screen
 * the app opens is followed until one settles. Prints that screen and its texts, and writes
 * target/start.png. Run with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        AppRun.startServer()
        var activity: Activity = Robolectric.buildActivity(LaunchActivity::class.java, AppRun.launcherIntent()).setup().get()
        while (true) {
            val current = activity
            AppRun.settle(4000) { shadowOf(current).peekNextStartedActivity() != null }
            val next = shadowOf(current).nextStartedActivity ?: break
            val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
        println("Screen: ${activity.javaClass.simpleName}")
        AppRun.visibleTexts(activity).forEach { println("  $it") }
        val file = File("target/start.png")
        AppRun.screenshot(activity, file)
        println("Picture: ${file.path}")
    }
}
