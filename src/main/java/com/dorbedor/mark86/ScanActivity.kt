/*
 * Grades answer sheets from live back-camera preview frames or from a gallery photo. Each camera
 * frame's luminance is copied and handed to a single background worker, which rotates it and runs
 * OmrEngine.recognize. The result is posted back to the main thread and goes to onResult. onResult
 * asks ScanFlow what the reading means. Depending on the answer it updates the overlay, asks who
 * the sheet belongs to, warns about a duplicate, or records the score through apply. The flags
 * scanning, busy and dialogOpen decide whether a new frame is analysed, so only one recognition is
 * in flight and none while a dialog or gallery pick is pending.
 */
package com.dorbedor.mark86

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.hardware.Camera
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors

/**
 * Implements SurfaceHolder.Callback so surface lifecycle events can open and release the camera.
 * Implements Camera.PreviewCallback so it receives frames in buffers it hands back to the camera.
 */
class ScanActivity : ComponentActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    private lateinit var db: Db
    private lateinit var overlay: OverlayView
    private lateinit var surface: PreviewSurfaceView
    private lateinit var whoLine: TextView
    private lateinit var wrongLine: TextView
    private lateinit var bigScore: TextView
    private lateinit var progLine: TextView
    private var exam: Exam? = null
    private var sheet: AnswerSheet? = null
    /**
     * Built in onCreate from the same exam and sheet. It judges every recognition and keeps the
     * lock and reset state between frames.
     */
    private var flow: ScanFlow? = null
    private var klassName = ""
    /**
     * Number of stored records for this exam. It is re-read from db in onCreate and after each
     * commit in apply.
     */
    private var count = 0

    private var camera: Camera? = null
    /**
     * Chosen preview size in pixels. It is set in openCamera and used for callback buffer sizes
     * and the luminance copy.
     */
    private var frameW = 0
    private var frameH = 0
    /**
     * Stays 90 until openCamera computes it from the sensor orientation and the current display
     * rotation.
     */
    private var rotateDeg = 90
    /**
     * True from the moment a frame is handed to the worker until its result is posted back; frames
     * arriving in between are returned to the camera unread.
     */
    private var busy = false
    private var lockUntil = 0L
    private var scanning = true
    private var lastSig = ""
    private var vote = 0
    private var tone: ToneGenerator? = null
    /**
     * True while a duplicate, who-is-this or camera-failure dialog is up. It stops frame analysis
     * and makes onResult ignore late results.
     */
    private var dialogOpen = false
    private val ui = Handler(Looper.getMainLooper())
    /**
     * A single thread, so camera and gallery recognitions run one after another and never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Registered as a property initializer, before onCreate, because activity-result launchers
     * must be registered before the activity is started.
     */
    private val askCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) startCamera() else permissionDialog()
    }

    /**
     * Leaves early if the exam from the examId extra or its sheet cannot be loaded. Later code can
     * therefore rely on exam!! and flow!!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = Db(this); db.load()
        val e = db.exam(intent.getLongExtra("examId", 0))
        if (e == null) { toast("没有这场考试，回首页重新选"); finish(); return }
        exam = e
        klassName = db.klass(e.classId)?.name ?: ""
        val s = db.sheetOf(e)
        if (s == null) { toast("这场考试的答题卡文件读不出来"); finish(); return }
        sheet = s
        flow = ScanFlow(db, e, s)
        count = db.recsOf(e.id).size

        val root = FrameLayout(this)
        root.setBackgroundColor(Color.parseColor("#0E1526"))
        surface = PreviewSurfaceView(this)
        // The preview view wraps its content and is centred; its size comes from setPreviewAspect.
        // The overlay fills the screen above it, so the overlay needs the preview's on-screen
        // rectangle from syncPreviewRect.
        root.addView(surface, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        overlay = OverlayView(this); root.addView(overlay, FrameLayout.LayoutParams(-1, -1))

        val top = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(8, 40, 8, 8); gravity = Gravity.CENTER_VERTICAL
            addView(smallBtn("‹ 返回") { finish() })
            addView(TextView(this@ScanActivity).apply { text = (if(klassName.isEmpty())"未分班" else klassName)+" · "+e.name; setTextColor(Color.parseColor("#E6EDF7")); textSize = 14f; gravity = Gravity.CENTER; setPadding(12,0,12,0) }, LinearLayout.LayoutParams(0,-2).apply{ weight=1f })
            // Manual refresh. It clears scanning, dialog and flow state so a stuck lock or result
            // does not block new frames.
            addView(smallBtn("相机") { // 手动刷新：清状态、重置遮罩
                val ov = this@ScanActivity.overlay
                scanning = true; dialogOpen = false; flow?.reset()
                ov.setMode(OverlayView.Mode.NONE); ov.setHint("把答题卡的外框填进虚线框"); ov.setScoreText(""); ov.invalidate()
            })
            addView(smallBtn("相册") { openAlbum() })
        }
        root.addView(top, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))

        val bot = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#CC0E1526")); setPadding(20, 10, 20, 20)
            bigScore = TextView(this@ScanActivity).apply { setTextColor(Color.parseColor("#22D3EE")); textSize = 30f }
            whoLine = TextView(this@ScanActivity).apply { setTextColor(Color.parseColor("#E6EDF7")); textSize = 14f }
            wrongLine = TextView(this@ScanActivity).apply { setTextColor(Color.parseColor("#F8B4B4")); textSize = 12f }
            progLine = TextView(this@ScanActivity).apply { setTextColor(Color.parseColor("#93A3C0")); textSize = 12f; text = progText() }
            addView(progLine); addView(bigScore); addView(whoLine); addView(wrongLine)
        }
        root.addView(bot, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        setContentView(root)

        surface.holder.addCallback(this)
        // 布局好了再同步一次预览窗口位置
        surface.post { syncPreviewRect() }
        overlay.setHint("把答题卡的外框填进虚线框")
        // With the permission already granted the camera starts at once; otherwise the askCamera
        // callback starts it or explains the refusal.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera()
        else askCamera.launch(Manifest.permission.CAMERA)
    }

    // ---------- 相机 ----------

    private val camTick = Runnable { startCamera() }
    private var camRetry = 0

    /**
     * Does nothing if a camera is already open. While the surface is missing or hidden it retries
     * every 200 ms, at most 20 times (about 4 s), then waits for the next lifecycle callback.
     */
    private fun startCamera() {
        if (camera != null) return
        if (isFinishing || isDestroyed) return
        val holder = surface.holder
        if (holder.surface == null || !surface.isShown) {
            if (camRetry < 20) { camRetry++; ui.removeCallbacks(camTick); ui.postDelayed(camTick, 200) }
            return
        }
        camRetry = 0
        openCamera(holder)
    }

    // 不依赖 surfaceCreated：回到前台时也重新拉起相机
    override fun onResume() {
        super.onResume()
        camRetry = 0
        // Delayed so the surface has a chance to exist after returning to the foreground;
        // startCamera's own guards cover the case where it still does not.
        ui.postDelayed({ startCamera() }, 150)
        surface.post { syncPreviewRect() }
    }

    override fun surfaceCreated(holder: SurfaceHolder) { startCamera() }
    override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) {
        // Restarts preview after a surface size change. Failures are swallowed because startCamera
        // below reopens the camera if it was released.
        try { camera?.startPreview() } catch (_: Throwable) {}
        surface.post { syncPreviewRect() }
        startCamera()
    }

    // 把相机预览窗口的屏幕位置传给遮罩
    private fun syncPreviewRect() {
        if (!this::surface.isInitialized || !this::overlay.isInitialized) return
        val w = surface.width; val h = surface.height
        // Uses the view's position inside the root FrameLayout. It is skipped while width or
        // height is still zero before layout.
        if (w > 0 && h > 0) overlay.setPreviewRect(RectF(
            surface.left.toFloat(), surface.top.toFloat(), (surface.left + w).toFloat(), (surface.top + h).toFloat()))
    }
    /**
     * Setting camera to null is what lets startCamera open it again when the surface returns.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) { camera?.stopPreview(); camera?.release(); camera = null }

    private fun displayRotation(): Int = windowManager.defaultDisplay.rotation

    // 只选后置摄像头，没有就报错
    private fun chooseBackCamera(): Int {
        val n = Camera.getNumberOfCameras()
        if (n <= 0) throw IllegalStateException("这台设备没有可用摄像头")
        val info = Camera.CameraInfo()
        for (i in 0 until n) {
            Camera.getCameraInfo(i, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return i
        }
        throw IllegalStateException("没有找到后置摄像头，扫描答题卡必须用后摄")
    }

    private var cameraError = ""
    private var openFails = 0

    /**
     * The order of steps matters: display, orientation and parameters are set before starting
     * preview. Buffers are queued before startPreview so the first frames have somewhere to land.
     */
    private fun openCamera(holder: SurfaceHolder) {
        cameraError = ""
        try {
            val id = chooseBackCamera()
            val cam = Camera.open(id)   // 后摄不在 0 位也能打开，不靠写死 index
            camera = cam
            val ci = Camera.CameraInfo(); Camera.getCameraInfo(id, ci)
            rotateDeg = CameraOrient.displayDegrees(ci.orientation, displayRotation(), ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            cam.setPreviewDisplay(holder)
            cam.setDisplayOrientation(rotateDeg)
            val p = cam.parameters
            val sizes = p.supportedPreviewSizes
            // 选预览尺寸：宽 960..1600 且比例接近 16:9 时取宽度最接近 1280 的；否则取宽 ≥ 960 中最窄的；再否则取最宽的
            val ideal = 1280.0 / 720.0
            // Example with 1920x1080, 1280x720, 1024x768 and 640x480: 1920 is over 1600 and
            // 1024x768 is off by 0.44, so 1280x720 wins. With only 1920x1080, 1024x768 and
            // 640x480, the first filter is empty and the narrowest width of at least 960 gives
            // 1024x768.
            val best = sizes.filter { it.width in 960..1600 && kotlin.math.abs(it.width.toDouble() / it.height - ideal) < 0.12 }
                .minByOrNull { kotlin.math.abs(it.width - 1280) }
                ?: sizes.filter { it.width >= 960 }.minByOrNull { it.width }
                ?: sizes.maxByOrNull { it.width }
            p.setPreviewSize(best!!.width, best.height)
            if (p.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) p.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            cam.parameters = p
            frameW = best.width; frameH = best.height

            // 按「旋转后的画面」算比例，传给预览视图
            val aspect = CameraOrient.previewAspect(frameW, frameH, rotateDeg)
            surface.setPreviewAspect(aspect)
            surface.post { syncPreviewRect() }

            cam.setPreviewCallbackWithBuffer(this)
            // Each buffer holds one frame in the default NV21 preview format: a full luma plane
            // plus half as many chroma bytes. For 1280x720 that is 921600 × 1.5 = 1382400 bytes.
            repeat(3) { cam.addCallbackBuffer(ByteArray(frameW * frameH * 3 / 2)) } // 预分配 3 个回调缓冲区
            cam.startPreview()
            openFails = 0
            ui.post { overlay.setHint("相机已开：把答题卡框填进虚线框") }
        } catch (e: Throwable) {
            // 记下原因、释放相机、保留界面并重试
            val old = camera; camera = null
            try { old?.release() } catch (_: Throwable) {}
            cameraError = "${e.javaClass.simpleName}: ${e.message}"
            openFails++
            ui.post {
                overlay.setMode(OverlayView.Mode.NONE)
                overlay.setHint("正在重开相机…（${e.message}）")
                overlay.invalidate()
            }
            // Failures one to four schedule another attempt after 500 ms. The fifth shows the
            // failure dialog, and the retries stop.
            if (openFails <= 4) {
                ui.postDelayed(camTick, 500)
            } else {
                ui.post { showCameraFailDialog(e.message ?: "") }
            }
        }
    }

    // 弹窗，说清楚原因，给重试/去设置/返回
    private fun showCameraFailDialog(msg: String) {
        // Prevents stacking a second dialog on top of one already shown.
        if (dialogOpen || isFinishing) return
        dialogOpen = true
        AlertDialog.Builder(this)
            .setTitle("相机没有开起来")
            .setMessage("系统返回：$msg\n\n如果是权限问题，去设置里给「86扫卷」打开相机权限再回来；如果别的 app 正占着相机，先把它关掉。")
            .setPositiveButton("去设置开权限") {
                _, _ -> try { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) } catch (_: Throwable) {}
            }
            .setNeutralButton("重试") {
                // Clears both retry counters so startCamera and openCamera get their full retry
                // budgets again.
                _, _ -> openFails = 0; camRetry = 0; camera = null; startCamera()
            }
            .setNegativeButton("返回", null)
            .setOnDismissListener { dialogOpen = false }
            .show()
    }

    private fun permissionDialog() {
        AlertDialog.Builder(this)
            .setTitle("要开相机权限")
            .setMessage("扫卷必须用相机。点「去设置」→ 权限 → 相机 → 允许，然后回到这里。")
            .setPositiveButton("去设置") { _, _ -> try { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) } catch (_: Throwable) {} }
            .setNegativeButton("再申请一次") { _, _ -> askCamera.launch(Manifest.permission.CAMERA) }
            .show()
    }

    /**
     * Every branch hands a buffer back with addCallbackBuffer. Only three buffers exist, and a
     * buffer that is never returned leaves the camera fewer to fill.
     */
    override fun onPreviewFrame(data: ByteArray?, cam: Camera?) {
        // A missing buffer is replaced with a fresh one of the same size, so the pool keeps three.
        if (data == null) { cam?.addCallbackBuffer(ByteArray(frameW * frameH * 3 / 2)); return }
        if (!scanning || busy || dialogOpen) { cam?.addCallbackBuffer(data); return }
        if (flow?.locked(System.currentTimeMillis()) == true) { cam?.addCallbackBuffer(data); return }   // 刚判完，锁住不再抢结果
        val sh = sheet ?: run { cam?.addCallbackBuffer(data); return }
        busy = true
        val w = frameW; val h = frameH; val deg = rotateDeg
        // 把相机亮度字节先拷成 IntArray（0..255），识别放到后台线程
        val lum = IntArray(frameW * frameH) { data[it].toInt() and 0xFF }
        worker.execute {
            var r: OmrResult? = null; var rg: GrayFrame? = null
            try {
                // w, h, deg and sh were captured on the calling thread, so a later camera reopen
                // cannot change them mid-recognition.
                rg = rotateY(lum, w, h, deg)
                r = OmrEngine.recognize(rg!!, sh)
            } catch (_: Exception) { r = null }
            // The buffer goes back to the camera only after recognition ends. busy is cleared in
            // the same main-thread post that delivers the result.
            ui.post { busy = false; cam?.addCallbackBuffer(data); if (r != null && rg != null) onResult(r!!, rg!!, sh) }
        }
    }

    // 用共用的 Orient.rotPx 旋转亮度图
    private fun rotateY(src: IntArray, w: Int, h: Int, deg: Int) = Orient.rotPx(src, w, h, deg)

    // ---------- 相册导图识别 ----------
    private fun openAlbum() {
        // scanning stays false until the picker returns, a failure path resets it, or a result
        // handler resumes it.
        scanning = false   // 选图的时候暂停，免得相机抢着出结果
        try { pickPhoto.launch("image/*") } catch (e: Throwable) { scanning = true; toast("相册打不开：${e.message}") }   // launch 失败也兜住
    }

    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) { scanning = true; return@registerForActivityResult }
        scanning = false
        overlay.setMode(OverlayView.Mode.FOUND); overlay.setHint("正在识别相册里这张图…"); overlay.setScoreText(""); overlay.invalidate()
        readPhoto(uri)
    }

    // 先只读尺寸再按比例缩小解码，后台线程跑识别
    private fun readPhoto(uri: Uri) {
        // Recognition runs off the main thread. Decode failures and recognition failures each
        // leave a message in fail for the result post.
        val sh = sheet ?: return
        worker.execute {
            var bm: Bitmap? = null; var rr: OmrResult? = null; var gg: GrayFrame? = null; var fail = ""
            try {
                val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opt) }
                var sample = 1
                // Halves until the long side is at most 2000. For 4000x3000: 4000 > 2000 gives
                // sample 2, and 2000 is not over 2000, so the decode is about 2000x1500. If bounds
                // could not be read, the width is negative and sample stays 1.
                while (maxOf(opt.outWidth, opt.outHeight) / sample > 2000) sample *= 2   // 缩到长边不超过 2000
                val opt2 = BitmapFactory.Options().apply { inSampleSize = sample }
                bm = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opt2) }
                    ?: throw IllegalStateException("图片读不出来")
            } catch (e: Exception) { fail = "这张图打不开（${e.message}）" }
            bm?.let {
                try {
                    // Unlike the camera path, this uses Orient.recognizeAny, which returns both
                    // the result and the gray frame it matched on.
                    val pair = Orient.recognizeAny(bitmapToGray(it), sh)   // 整图识别
                    rr = pair.first; gg = pair.second
                } catch (e: Throwable) { fail = "识别时出错（${e.message}）" }
                // The bitmap is recycled once the gray copy exists, since nothing reads it
                // afterwards.
                try { it.recycle() } catch (_: Throwable) {}
            }
            ui.post {
                val r = rr; val g = gg
                if (r != null && g != null) { onResult(r, g, sh, fromPhoto = true); return@post }
                // Reached when decoding or recognition failed or produced no result. Scanning
                // resumes and the reason is shown both on the overlay and in a dialog.
                scanning = true; overlay.setMode(OverlayView.Mode.NONE); overlay.setHint(fail); overlay.invalidate()
                AlertDialog.Builder(this).setTitle("这张图没读成").setMessage(fail.ifBlank { "换一张清楚的再试" }).setPositiveButton("知道了", null).show()
            }
        }
    }

    private fun bitmapToGray(bm: Bitmap): GrayFrame {
        val w = bm.width; val h = bm.height
        val px = IntArray(w * h); bm.getPixels(px, 0, w, 0, 0, w, h)   // 一次取像素（比逐点 getPixel 快）
        // Integer luma with weights 299, 587 and 114 per thousand. Pure red (255, 0, 0) gives 255
        // × 299 / 1000 = 76.
        val g = IntArray(w * h) { val c = px[it]; ((c shr 16 and 255) * 299 + (c shr 8 and 255) * 587 + (c and 255) * 114) / 1000 }
        return GrayFrame(w, h, g)
    }

    /**
     * Runs on the main thread for both sources. Camera results go through flow.scan, which can
     * wait across frames; photo results go through scanPhoto, decided from the single image.
     */
    private fun onResult(r: OmrResult, g: GrayFrame, sh: AnswerSheet, fromPhoto: Boolean = false) {
        val now = System.currentTimeMillis()
        // Drops results that finish after a dialog opened, so one sheet cannot start two prompts.
        if (dialogOpen) return
        overlay.setImgW(g.w); overlay.setImgH(g.h); overlay.setQuad(r.quad)
        val f = flow!!
        val out = if (fromPhoto) f.scanPhoto(r, now) else f.scan(r, now)
        when (out.mode) {
            ScanFlow.Mode.NONE -> { overlay.setMode(OverlayView.Mode.NONE); overlay.setHint(out.msg); overlay.setScoreText(""); overlay.invalidate()
                if (fromPhoto) { // 相册图没认出答题卡 → 弹窗提示
                    scanning = true
                    AlertDialog.Builder(this).setTitle("这张图没认出答题卡").setMessage(out.msg.ifBlank { "把答题卡整框拍清楚、四角别出画再试" }).setPositiveButton("知道了", null).show() } }
            ScanFlow.Mode.FOUND -> { overlay.setMode(OverlayView.Mode.FOUND); overlay.setHint(out.msg); overlay.invalidate() }
            ScanFlow.Mode.ASK -> { overlay.setMode(OverlayView.Mode.FOUND); overlay.setHint(out.msg); overlay.invalidate(); askWho(r, out.msg) }
            // A duplicate offers overwrite with the stored student id, choosing another person, or
            // ignoring. Dismissal in every case resets flow and resumes scanning.
            ScanFlow.Mode.DUP -> { overlay.setHint(out.msg); overlay.invalidate()
                dialogOpen = true
                AlertDialog.Builder(this).setTitle("这张已经扫过").setMessage("${out.msg}。重扫覆盖，还是换人？")
                    .setPositiveButton("覆盖重录") { _, _ -> apply(f.commit(r, out.sid, out.name, System.currentTimeMillis())) }
                    .setNegativeButton("换人") { _, _ -> askWho(r, "点选这张卡真正的人") }
                    .setNeutralButton("忽略", null)
                    .setOnDismissListener { dialogOpen = false; scanning = true; flow?.reset() }
                    .show() }
            // LOCKED means ScanFlow already committed the score itself, so only the display and
            // sound remain.
            ScanFlow.Mode.LOCKED -> apply(out)
        }
    }

    /**
     * Called with the output of a commit. It refreshes the count and progress from db, then shows
     * the score both on the overlay and in the bottom panel.
     */
    private fun apply(out: ScanFlow.Out) {
        beep()
        val e = exam!!
        count = db.recsOf(e.id).size
        progLine.text = progText()
        overlay.setMode(OverlayView.Mode.LOCKED); overlay.setHint(out.msg); overlay.setScoreText("${db.fmt(out.score)} 分"); overlay.setScoreName("学号 ${out.sid}　${out.name}　/ 满分 ${db.fmt(out.full)}"); overlay.invalidate()
        bigScore.text = "${db.fmt(out.score)} 分"
        whoLine.text = "学号 ${out.sid}　${out.name}　｜ 满分 ${db.fmt(out.full)}"
        wrongLine.text = if (out.wrong.isEmpty()) "全对" else "错题 " + out.wrong.joinToString(" ")
        // 录分只响铃，不震动
        scanning = true
        toast("${out.name} ${db.fmt(out.score)} 分")
    }

    // 让人手选这张卡属于谁，未录分的人排在最上
    private fun askWho(r: OmrResult, msg: String) {
        val e = exam!!
        val klass = db.klass(e.classId)
        val roster = klass?.roster ?: emptyList()
        if (roster.isEmpty()) {   // 空名单时给出明确指引
            scanning = true; dialogOpen = true
            AlertDialog.Builder(this)
                .setTitle("这个班还没有名单")
                .setMessage("答题卡和学号已经认出来了（$msg），但当前班级名单是空，没法把分数记到人。\n\n先回首页导入名单（每行「学号,姓名」），再回来扫。")
                .setPositiveButton("知道了") { _, _ -> }
                .setOnDismissListener { dialogOpen = false; scanning = true; flow?.reset() }
                .show()
            return
        }
        // Students without a record come first and those already recorded last. Roster order is
        // kept within each group, and the list index maps straight into ordered.
        val notDone = roster.filter { !db.hasRecord(e.id, it.sid) }
        val done = roster.filter { db.hasRecord(e.id, it.sid) }
        val ordered = notDone + done
        val labels = ordered.map { "${it.sid}　${it.name}" + if (db.hasRecord(e.id, it.sid)) "（已录）" else "" }
        dialogOpen = true
        AlertDialog.Builder(this).setTitle(msg)
            .setItems(labels.toTypedArray()) { _, idx ->
                val st = ordered[idx]
                // Commits with the student the user picked, whatever student id was read from the
                // sheet.
                apply(flow!!.commit(r, st.sid, st.name, System.currentTimeMillis()))
            }
            .setNegativeButton("忽略这张", null)
            .setOnDismissListener { dialogOpen = false; scanning = true; flow?.reset() }
            .show()
    }

    // ---------- UI ----------
    private fun smallBtn(t: String, onClick: () -> Unit) = Button(this).apply {
        text = t; textSize = 12f; setBackgroundColor(Color.parseColor("#AA1B2740")); setTextColor(Color.parseColor("#CFE3F5")); setPadding(18, 0, 18, 0); setOnClickListener { onClick() }
    }
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    /**
     * The ToneGenerator is created once on first use and reused for later beeps. Each beep lasts
     * 120 ms.
     */
    private fun beep() {
        try {
            val t = tone ?: ToneGenerator(AudioManager.STREAM_MUSIC, 100).also { tone = it }
            t.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
        } catch (_: Throwable) {}   // 出声失败不影响扫卷
    }
    /**
     * Progress line shows recorded count over roster size, for example 12/40. When a sheet exists
     * it also shows the question count and the sum of objective item scores.
     */
    private fun progText(): String { val e = exam ?: return ""; val s = sheet; val n = db.recsOf(e.id).size; val cls = db.klass(e.classId)?.roster?.size ?: 0; return if (s == null) "已扫 $n/$cls" else "这场考试 ${s.totalCount} 题 · 满分 ${db.fmt(s.objItems.sumOf { it.score })} · 已扫 $n/$cls" }

    /**
     * Cancels a pending camera retry and releases the tone generator and the camera. After
     * shutdown the worker still finishes tasks already queued but accepts no new ones.
     */
    override fun onDestroy() { ui.removeCallbacks(camTick); tone?.release(); tone = null; worker.shutdown(); camera?.release(); camera = null; super.onDestroy() }
}
