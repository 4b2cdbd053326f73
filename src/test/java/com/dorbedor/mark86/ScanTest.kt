/*
 * Recognition is tested end to end. Answer-sheet images from CardRender get chosen boxes and
 * student-number bubbles blackened and a grey margin added. They are then fed to ScanActivity as a
 * gallery result or as camera preview frames. Each result is checked by loading a new Db from app
 * storage. setUp stores a class with roster 07 and 12 and a five-question exam before any activity
 * is built, so each activity loads them. The camera test swaps in the LiveSurfaceView shadow and
 * reads ScanActivity's private camera and busy fields by reflection.
 */
package com.dorbedor.mark86

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.hardware.Camera
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Scanning: sheets drawn by CardRender, filled in, read from the gallery and from camera frames. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Five single-choice questions at 2 points each, keyed A, B, C, D, A, for 10 in all.
     */
    private val items = (1..5).map { SheetItem(it, "single", 4, 2.0, "ABCDA"[it - 1].toString()) }
    private lateinit var exam: Exam

    @Before
    fun setUp() {
        // This Db writes to the app's own storage, where ScanActivity and record() read it back.
        val db = Db(app); db.load()
        val k = db.addClass(2024, "3")!!
        // Both student numbers have two digits, matching the 2-digit student-number block in the
        // layout.
        db.importRoster(k.id, "07,张三\n12,李四")
        exam = db.addExam(k.id, "测验", ChoiceCard.layoutJson(items, 2, "测验"))
    }

    /** The answer sheet as CardRender draws it, with the given boxes and student-number digits filled black. */
    private fun filled(sid: String, picks: List<String>, deg: Float = 0f): Bitmap {
        // copy(…, true) gives a mutable bitmap that a Canvas can draw on.
        val bm = CardRender.render(items, 2).copy(Bitmap.Config.ARGB_8888, true)
        val c = Canvas(bm); val ink = Paint().apply { color = Color.BLACK }
        val g = ChoiceCard.geom(items, 2)
        // Question i's boxes are filled, 52×26 around the centre, wherever their letter occurs in
        // picks[i].
        g.qs.forEachIndexed { i, q -> q.opts.filter { it.letter in picks[i] }.forEach {
            c.drawRect((it.cx - 26).toFloat(), (it.cy - 13).toFloat(), (it.cx + 26).toFloat(), (it.cy + 13).toFloat(), ink) } }
        // Digit d at position i is filled at column cxs[i], centred at top+56+d·30+11. For
        // example, 7 is at top+277.
        sid.forEachIndexed { i, ch ->
            val x = g.sid!!.cxs[i]; val y = g.sid!!.top + 56 + (ch - '0') * 30 + 11
            c.drawRect((x - 15).toFloat(), (y - 9).toFloat(), (x + 15).toFloat(), (y + 9).toFloat(), ink)
        }
        // Without a rotation, only the margin is added.
        if (deg == 0f) return withMargin(bm)
        // The sheet is rotated as a whole, so 90° swaps width and height before the margin is
        // added.
        return withMargin(Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, Matrix().apply { postRotate(deg) }, true))
    }

    /** The sheet on a grey desk, as a photo would show it. */
    private fun withMargin(bm: Bitmap): Bitmap {
        // An 80 px grey border goes on every side, so the sheet edges stand out from the
        // background.
        val out = Bitmap.createBitmap(bm.width + 160, bm.height + 160, Bitmap.Config.ARGB_8888)
        Canvas(out).apply { drawColor(Color.rgb(120, 120, 120)); drawBitmap(bm, 80f, 80f, null) }
        return out
    }

    private fun png(bm: Bitmap): Uri {
        // nanoTime keeps file names apart when one test picks several photos.
        val f = File(app.cacheDir, "photo${System.nanoTime()}.png")
        f.outputStream().use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    private fun scanActivity() = Robolectric.buildActivity(ScanActivity::class.java,
        Intent(app, ScanActivity::class.java).putExtra("examId", exam.id)).setup().get()

    private fun pick(a: ScanActivity, photo: Uri) {
        // Resetting means the wait and the later checks see only this pick's toast or dialog.
        ShadowToast.reset(); ShadowAlertDialog.reset()
        Ui.click(a, "相册")
        val req = shadowOf(a).nextStartedActivityForResult
        // The request ScanActivity made for the gallery is answered with the photo's URI.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(photo))
        // Recognition finishes later, so waitFor polls until a toast or a dialog appears.
        Ui.waitFor("recognition") { Ui.toast().isNotEmpty() || (Ui.dialog() != null) }
    }

    /**
     * Loading a new Db means only persisted records count.
     */
    private fun record(sid: String) = Db(app).apply { load() }.recOf(exam.id, sid)

    @Test
    fun galleryPhotoFromExamScreenMakesRecord() {
        // The controller is kept so the home screen can be paused and resumed after the scan.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        val m = home.get()
        Ui.click(m, "2024级(3)班"); Ui.click(m, "测验"); Ui.click(m, "扫卷")
        val started = shadowOf(m).nextStartedActivity
        assertEquals(exam.id, started.getLongExtra("examId", 0))
        val a = Robolectric.buildActivity(ScanActivity::class.java, started).setup().get()
        // 07 answered A, B, D, D, B against A, B, C, D, A: Q3 and Q5 are wrong, so 3 × 2 = 6.
        pick(a, png(filled("07", listOf("A", "B", "D", "D", "B"))))
        val r = record("07")!!
        assertEquals(6.0, r.score, 0.0)
        assertEquals(listOf(3, 5), r.wrong)
        // Pausing and resuming refreshes home, which then shows 1 of the 2 roster students
        // scanned.
        home.pause().resume(); Ui.idle()
        assertTrue(Ui.screen(m).toString(), Ui.screen(m).any { "已扫 1/2" in it })
    }

    @Test
    fun photoWithoutSheetIsNotRecorded() {
        // A plain grey image has no markers, so no sheet is found.
        pick(scanActivity(), png(Bitmap.createBitmap(900, 700, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 200, 200)) }))
        assertTrue(Ui.dialogText(), "没认出答题卡" in Ui.dialogText())
        assertTrue(Db(app).apply { load() }.recsOf(exam.id).isEmpty())
    }

    @Test
    fun numberNotOnRosterAsksWho() {
        // 99 is not on the roster. The dialog's item 0 is 07, so the all-right sheet is stored as
        // 07 with 10, and nothing is stored under 99.
        pick(scanActivity(), png(filled("99", listOf("A", "B", "C", "D", "A"))))
        assertTrue(Ui.dialogText(), "不在这个班名单里" in Ui.dialogText())
        shadowOf(Ui.dialog()!!).clickOnItem(0); Ui.idle()
        assertEquals(10.0, record("07")!!.score, 0.0)
        assertEquals(null, record("99"))
    }

    @Test
    fun secondScanOffersOverwrite() {
        val a = scanActivity()
        pick(a, png(filled("12", listOf("A", "B", "C", "D", "A"))))
        // The second sheet changes Q1 to B, which would give 8. Until the overwrite is confirmed,
        // the stored score stays 10.
        pick(a, png(filled("12", listOf("B", "B", "C", "D", "A"))))
        assertTrue(Ui.dialogText(), "这张已经扫过" in Ui.dialogText())
        assertEquals(10.0, record("12")!!.score, 0.0)
        Ui.press(android.content.DialogInterface.BUTTON_POSITIVE)
        assertEquals(8.0, record("12")!!.score, 0.0)
    }

    @Test
    fun sheetTurnedStillReads() {
        val a = scanActivity()
        // Upside down: 07's C on Q2 misses B. Turned 90°: 12's B on Q3 misses C.
        pick(a, png(filled("07", listOf("A", "C", "C", "D", "A"), 180f)))
        assertEquals(listOf(2), record("07")!!.wrong)
        pick(a, png(filled("12", listOf("A", "B", "B", "D", "A"), 90f)))
        assertEquals(listOf(3), record("12")!!.wrong)
    }

    /** Luminance of [upright] as the back camera (sensor at 90 degrees) delivers it, in NV21. */
    private fun nv21(upright: Bitmap): ByteArray {
        // Rotating by 270 turns the upright image into the sensor's orientation, mounted at 90°.
        val s = Bitmap.createBitmap(upright, 0, 0, upright.width, upright.height, Matrix().apply { postRotate(270f) }, true)
        val px = IntArray(s.width * s.height); s.getPixels(px, 0, s.width, 0, 0, s.width, s.height)
        // NV21 is a full Y plane followed by interleaved chroma at half size, so w·h·3/2 bytes.
        // 128 is neutral chroma.
        val out = ByteArray(px.size * 3 / 2) { 128.toByte() }
        // Luma uses the 0.299/0.587/0.114 weights in integer thousandths.
        px.forEachIndexed { i, c -> out[i] = ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000).toByte() }
        return out
    }

    @Test
    @Config(shadows = [LiveSurfaceView::class])
    fun cameraFramesMakeRecord() {
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        // The permission plus a back camera at 90° let ScanActivity open a camera in the test.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val a = scanActivity()
        // The private camera field stays null until ScanActivity has opened a camera.
        Ui.waitFor("camera") { cam(a) != null }
        val sheet = filled("12", listOf("A", "B", "C", "D", "A"))
        // The frame is a 480×640 portrait image with the sheet scaled to 460 px wide, keeping its
        // aspect, at (10, 100).
        val upright = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
        Canvas(upright).apply { drawColor(Color.rgb(120, 120, 120)); drawBitmap(Bitmap.createScaledBitmap(sheet, 460, 460 * sheet.height / sheet.width, true), 10f, 100f, null) }
        val frame = nv21(upright)
        // Two identical frames are sent, each as its own copy. The test waits after each until
        // busy is false, so the second does not arrive while the first is still being read.
        repeat(2) { shadowOf(cam(a)).invokePreviewCallback(frame.copyOf()); Ui.waitFor("frame") { !busy(a) } }
        val r = record("12")!!
        assertEquals(10.0, r.score, 0.0)
        assertTrue(r.wrong.isEmpty())
    }

    @Test
    fun frontCameraAddsDisplayRotationBeforeMirror() {
        // The expected values follow (orientation + display degrees) mod 360, mirrored, for the
        // front camera: 270+90 gives 0, and 270+270 gives 540 mod 360 = 180. For the back camera
        // they follow 90 − 90 = 0. Display rotation 1 means 90° and 3 means 270°.
        assertEquals(0, CameraOrient.displayDegrees(270, 1, true))
        assertEquals(180, CameraOrient.displayDegrees(270, 3, true))
        assertEquals(0, CameraOrient.displayDegrees(90, 1, false))
    }

    /**
     * The field is looked up by name, so renaming a ScanActivity field breaks these helpers.
     */
    private fun field(a: ScanActivity, name: String) = ScanActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(a)
    private fun cam(a: ScanActivity) = field(a, "camera") as Camera?
    private fun busy(a: ScanActivity) = field(a, "busy") as Boolean
}

/** Robolectric's surface holder has no Surface, so the camera would never open; this one has. */
@Implements(android.view.SurfaceView::class)
class LiveSurfaceView : ShadowSurfaceView() {
    /**
     * getSurface is overridden to return a new Surface each time, so the holder has one.
     */
    private val live = object : FakeSurfaceHolder() { override fun getSurface() = android.view.Surface() }
    @Implementation
    override fun getHolder(): android.view.SurfaceHolder = live
}
