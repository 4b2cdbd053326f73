/*
 * Runs a SyncServer from stubs on the port named by the "mark86.sync.base" key, seeded from
 * stubs/sync-seed.json, and syncs from the home screen. sync() types the account and password into
 * the dialog, confirms, waits until the in-progress toast is replaced, and returns the final
 * toast. Tests then read stub.db, stub.files and stub.tokens to see what arrived on the server.
 */
package com.dorbedor.mark86

import android.content.DialogInterface.BUTTON_POSITIVE
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.SyncServer
import java.io.File

/** Job 15: sync from the home screen against the sync stand-in, seeded with the desktop side's data. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * A server is built for each test instance and stopped in stop(), so every test starts with
     * fresh seed data.
     */
    private val stub = SyncServer(Ui.port("mark86.sync.base"), JSONObject(File("stubs/sync-seed.json").readText()))
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun stop() = stub.server.stop(0)

    private fun sync(user: String, pass: String): String {
        Ui.click(a, "同步")
        val d = Ui.dialog()!!.window!!.decorView
        Ui.type(d, "云端账号", user); Ui.type(d, "密码（同步过可不填）", pass)
        Ui.press(BUTTON_POSITIVE)
        // Sync finishes later; the wait ends as soon as the toast no longer says it is in
        // progress.
        Ui.waitFor("sync") { Ui.toast() != "正在同步…" }
        return Ui.toast()
    }

    @Test
    fun desktopClassesArriveAndLocalRecordsGoUp() {
        // The seed brings one updated class and one new exam.
        assertTrue(sync("teacher", "pass1234").startsWith("已同步：1 个班有更新 · 1 场新考试"))
        // The synced class has 2 students.
        assertTrue(Ui.screen(a).toString(), "2024级(3)班 · 2 人" in Ui.screen(a))
        val e = a.db.examsOf(a.db.classes.single().id).single()
        assertEquals("期中", e.name)
        // The record belongs to student 01, with a timestamp in milliseconds.
        a.db.setRecord(Record(e.id, "01", listOf("A", "B"), 5.0, 10.0, listOf(2), 1_800_000_000_000))
        val pic = File(a.db.subjDir(), "p.jpg").apply { writeBytes(byteArrayOf(7, 7)) }
        // The photo file is created in subjDir before being attached to the record.
        a.db.addSubj(e.id, "01", pic.path)

        assertTrue(sync("teacher", "").contains("本机上传 1 条"))   // the kept token, no password
        // The server keeps results under year|class|exam name, with rows keyed by student number.
        val row = stub.db.getJSONObject("results").getJSONObject("2024|03|期中").getJSONObject("rows").getJSONObject("01")
        assertEquals(5.0, row.getDouble("score"), 0.0)
        // The row's subj entry names a server file whose bytes are the uploaded 7, 7.
        assertEquals(listOf(7, 7), stub.files[row.getJSONArray("subj").getString(0)]!!.map { it.toInt() })
    }

    @Test
    fun wrongPasswordAndExpiredToken() {
        assertEquals("账号或密码不对", sync("teacher", "nope"))
        // An empty password before any successful login asks for one.
        assertEquals("还没登录过云端账号，先填一次密码", sync("teacher", ""))
        sync("teacher", "pass1234")
        // Clearing the server's tokens makes the token kept on the device fail, which is reported
        // as an expired login.
        stub.tokens.clear()
        assertEquals("登录已过期，请重新同步一次", sync("teacher", ""))
    }
}
