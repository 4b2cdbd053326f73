/*
 * Draws the scanning overlay over the camera preview: a dashed guide inset from the preview
 * rectangle, the detected sheet's outline scaled from image pixels into that rectangle, a hint
 * line and a two-line score. Callers push state through the setters, but only setPreviewRect
 * invalidates, so the other values appear on the next redraw. Without a preview rectangle, the
 * whole view is used.
 */
package com.dorbedor.mark86

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * 取景遮罩：虚线引导框、提示语、分数两行，以及识别到的答题卡四角（图像坐标映射到预览窗口）。
 * NONE=只有引导框，FOUND=黄框（认到了，等确认），LOCKED=绿框（已给分）。
 */
class OverlayView(ctx: Context) : View(ctx) {
    enum class Mode { NONE, FOUND, LOCKED }

    private var mode = Mode.NONE
    private var hint = ""
    private var scoreText = ""
    private var scoreName = ""
    private var imgW = 0
    private var imgH = 0
    private var quad: List<DoubleArray>? = null
    private var preview: RectF? = null

    private val guide = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#CCFFFFFF"); style = Paint.Style.STROKE; strokeWidth = 4f
        pathEffect = DashPathEffect(floatArrayOf(24f, 16f), 0f)
    }
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 6f }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 40f; textAlign = Paint.Align.CENTER }
    private val big = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#22D3EE"); textSize = 96f; textAlign = Paint.Align.CENTER; isFakeBoldText = true }

    fun setMode(m: Mode) { mode = m }
    fun setHint(s: String) { hint = s }
    fun setScoreText(s: String) { scoreText = s }
    fun setScoreName(s: String) { scoreName = s }
    fun setImgW(w: Int) { imgW = w }
    fun setImgH(h: Int) { imgH = h }
    fun setQuad(q: List<DoubleArray>?) { quad = q }
    fun setPreviewRect(r: RectF) { preview = r; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val area = preview ?: RectF(0f, 0f, width.toFloat(), height.toFloat())
        // 引导框：预览区内缩 8%
        val gx = area.width() * 0.08f; val gy = area.height() * 0.08f
        canvas.drawRect(area.left + gx, area.top + gy, area.right - gx, area.bottom - gy, guide)
        val q = quad
        // The outline needs a mode other than NONE, exactly four corners and a non-zero image size
        // on both axes.
        if (mode != Mode.NONE && q != null && q.size == 4 && imgW > 0 && imgH > 0) {
            edge.color = Color.parseColor(if (mode == Mode.LOCKED) "#22C55E" else "#FACC15")
            // Separate x and y scales stretch the image onto the area: a 1080-wide area over a
            // 720-wide image gives sx 1.5, so corner x 100 lands 150 to the right of area.left.
            val sx = area.width() / imgW; val sy = area.height() / imgH
            val p = Path()
            q.forEachIndexed { i, pt ->
                val x = area.left + pt[0].toFloat() * sx; val y = area.top + pt[1].toFloat() * sy
                if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
            }
            p.close(); canvas.drawPath(p, edge)
        }
        // The hint sits 60 px below the guide's top edge, while the score and name are centered on
        // the whole view rather than on the preview area.
        if (hint.isNotEmpty()) canvas.drawText(hint, width / 2f, area.top + gy + 60f, text)
        if (scoreText.isNotEmpty()) canvas.drawText(scoreText, width / 2f, height / 2f, big)
        if (scoreName.isNotEmpty()) canvas.drawText(scoreName, width / 2f, height / 2f + 64f, text)
    }
}
