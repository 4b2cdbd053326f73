package com.dorbedor.mark86

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start: the launcher intent opens MainActivity on the home screen. Also the README's start command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun launcherOpensHomeWithClasses() {
        val app = RuntimeEnvironment.getApplication()
        Db(app).apply { load(); addClass(2024, "3") }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val a = Robolectric.buildActivity(MainActivity::class.java, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        val screen = Ui.screen(a)
        assertTrue(screen.toString(), "86扫卷" in screen)
        assertTrue(screen.toString(), screen.any { it.startsWith("2024级(3)班") })
        Ui.show(a, File("target/home.png"))
    }
}
