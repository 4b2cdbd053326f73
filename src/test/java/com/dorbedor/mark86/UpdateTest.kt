package com.dorbedor.mark86

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.UpdateServer
import java.io.File
import java.nio.file.Files

/** Job 16: check, download with progress, md5 check and install, against the update stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    companion object {
        /** One port for the whole run: Updater reads its addresses once. */
        val port: Int by lazy {
            // Ui.port sets the page property to the bare address; the next line replaces it with
            // the /86/ page path.
            val p = Ui.port("mark86.update.page")
            System.setProperty("mark86.update.page", "http://127.0.0.1:$p/86/")
            System.setProperty("mark86.update.main", "http://127.0.0.1:$p/86/version.json")
            System.setProperty("mark86.update.fallback", "http://127.0.0.1:$p/mirror/version.json")
            p
        }
    }

    /**
     * Byte values repeat every 251, so the content differs from the file written in the md5 test.
     */
    private val apk = Files.createTempFile("app", ".apk").toFile().apply { writeBytes(ByteArray(300_000) { (it % 251).toByte() }) }
    private var stub: UpdateServer? = null
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun stop() { stub?.server?.stop(0) }

    private fun check(code: Int, mainDown: Boolean = false) {
        stub = UpdateServer(port, apk, code, "1.$code", "修好了扫卷", mainDown)
        // Clearing old dialogs keeps an earlier test's dialog from ending the wait at once.
        ShadowAlertDialog.reset(); Ui.click(a, "检查更新")
        Ui.waitFor("the check") { Ui.dialog() != null || Ui.toast().isNotEmpty() }
    }

    /**
     * The name follows the offered version, "1.2" from check(2).
     */
    private fun downloaded() = File(a.getExternalFilesDir(null), "86scan-1.2.apk")

    @Test
    fun newerVersionIsDownloadedCheckedAndInstalled() {
        check(2)
        assertEquals("有新版本 1.2|修好了扫卷", Ui.dialogText())
        Ui.press(BUTTON_POSITIVE)
        Ui.waitFor("the installer") { shadowOf(a).peekNextStartedActivity() != null }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", i.action to i.type)
        // Dropping the last two path segments leaves just the scheme and authority.
        assertEquals("content://com.dorbedor.mark86.fileprovider", i.data.toString().substringBeforeLast('/').substringBeforeLast('/'))
        assertTrue(a.contentResolver.openInputStream(i.data!!)!!.use { it.readBytes() }.contentEquals(apk.readBytes()))
        assertFalse(Ui.dialog()!!.isShowing)
    }

    @Test
    fun fallbackAnswersWhenMainIsDown() {
        check(2, mainDown = true)
        assertEquals("有新版本 1.2|修好了扫卷", Ui.dialogText())
    }

    @Test
    fun md5MismatchDeletesTheFile() {
        check(2)
        apk.writeBytes(ByteArray(300_000))   // same size, other bytes than the md5 was taken from
        Ui.press(BUTTON_POSITIVE)
        Ui.waitFor("the md5 check") { Ui.toast().isNotEmpty() }
        assertEquals("安装包校验不通过（md5 不一致），请重下", Ui.toast())
        assertFalse(downloaded().exists())
        // A failed check starts no installer.
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }

    @Test
    fun noNewerVersion() {
        check(1)
        assertEquals("已是最新版 1.0", Ui.toast())
    }
}
