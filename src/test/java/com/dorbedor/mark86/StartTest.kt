/*
 * Checks app start-up and loading. The first test finds the launcher intent, checks it resolves to
 * MainActivity, checks the home screen shows the title and a stored class, and saves a screenshot.
 * The second test truncates exams.json after storing other data and checks that classes, records
 * and deleted-class entries still load.
 */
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
        // The class is written to storage before the activity is built, so the activity's own load
        // finds it.
        Db(app).apply { load(); addClass(2024, "3") }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // NEW_TASK is added when the activity is started from this intent.
        val a = Robolectric.buildActivity(MainActivity::class.java, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        val screen = Ui.screen(a)
        assertTrue(screen.toString(), "86扫卷" in screen)
        assertTrue(screen.toString(), screen.any { it.startsWith("2024级(3)班") })
        // The screenshot goes to target/home.png, relative to the working directory.
        Ui.show(a, File("target/home.png"))
    }

    @Test
    fun damagedFileLosesOnlyItsOwnData() {
        val app = RuntimeEnvironment.getApplication()
        // Class 4 is added and then deleted so it is listed in deletedClasses. The record belongs
        // to exam 1, student 07.
        Db(app).apply { load(); addClass(2024, "3"); deleteClass(addClass(2024, "4")!!); setRecord(Record(1, "07", listOf("A"), 1.0, 1.0, emptyList(), 1)) }
        // exams.json is cut off mid-key; the other files are left untouched.
        File(app.filesDir, "exams.json").writeText("[{\"classId\": 1, \"na")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Ui.screen(a).any { it.startsWith("2024级(3)班") })
        assertEquals(listOf("07"), a.db.records.map { it.sid })
        // The deleted class is keyed by year|padded number.
        assertEquals(setOf("2024|04"), a.db.deletedClasses.keys)
    }
}
