/*
 * Redraws an answer sheet for review, using the sheet's paper coordinates scaled to the view
 * width. Each student-number column fills the bubble for the matching digit of sid. Each choice
 * question fills the bubbles whose letters appear in the student's answer: black when the answer
 * is right or there is no standard answer, red when it is wrong. onMeasure keeps the paper's
 * aspect ratio. The sheet, answers and sid properties are plain fields, and setting them does not
 * trigger a redraw.
 */
package com.dorbedor.mark86

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * 答题卡复核：按同一套 [AnswerSheet] 的版面重绘学号格和选择题格，
 * 涂色用 [AnswerSheet.isRight] 判定：对 = 黑、错 = 红、未涂 = 留白。
 */
class SheetReviewView(ctx: Context) : View(ctx) {
    var sheet: AnswerSheet? = null
    /** 学生每道选择题的作答（如 "AB"），按题目顺序。 */
    var answers: List<String> = emptyList()
    var sid: String = ""

    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#111111") }
    private val wrongInk = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#D32F2F") }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#B9C0CC"); style = Paint.Style.STROKE; strokeWidth = 1.4f
    }
    private val clear = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#9AA3B2") }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = View.MeasureSpec.getSize(widthMeasureSpec)
        val s = sheet
        // For example, paper 210 wide by 297 high at a view width of 1080 gives a height of about
        // 1527; with no sheet the view is square.
        setMeasuredDimension(w, if (s != null) w * s.paperHeight / s.paperWidth else w)
    }

    override fun onDraw(canvas: Canvas) {
        val s = sheet ?: return
        // All drawing after canvas.scale is in paper units, so the bubble half-sizes 17/11 and
        // 28/15 are paper units, not pixels.
        val scale = width.toFloat() / s.paperWidth
        canvas.drawColor(Color.WHITE)
        canvas.save()
        canvas.scale(scale, scale)
        // 学号格：每列涂出 sid 对应位的数字
        if (s.sidDigits > 0) {
            for (p in 0 until s.sidDigits) {
                // A missing or non-digit character gives null, which leaves every bubble in that
                // column unfilled.
                val d = sid.getOrNull(p)?.toString()?.toIntOrNull()
                for (r in 0..9) {
                    // sidCols holds ten entries per column, so the third column's digit 4 is at
                    // index 2*10+4 = 24; missing entries are skipped.
                    val pt = s.sidCols.getOrNull(p * 10 + r) ?: continue
                    bubble(canvas, pt, 17.0, 11.0, fill = d == r)
                }
            }
        }
        // 答题格：对=黑、错=红、未涂=留白
        val items = s.objItems
        for (qi in s.choiceQuestions.indices) {
            val cq = s.choiceQuestions[qi]
            val yours = answers.getOrNull(qi) ?: ""
            // An item with an empty standard answer becomes null and is drawn in black ink.
            val keyItem = items.getOrNull(qi)?.takeIf { it.answers.isNotEmpty() }
            val right = keyItem != null && s.isRight(yours, keyItem)
            val fillPaint = if (keyItem == null || right) ink else wrongInk
            for ((letter, pt) in cq) bubble(canvas, pt, 28.0, 15.0, fill = yours.contains(letter), fillPaint)
            // Drawing stops after the question that matches the last objItems entry, so choice
            // questions beyond the objective item count are not drawn.
            if (qi == items.size - 1) break
        }
        canvas.restore()
    }

    private fun bubble(c: Canvas, pt: DoubleArray, hw: Double, hh: Double, fill: Boolean,
                       fillPaint: Paint = ink) {
        val r = RectF((pt[0] - hw).toFloat(), (pt[1] - hh).toFloat(),
            (pt[0] + hw).toFloat(), (pt[1] + hh).toFloat())
        // An unfilled bubble is first painted white, then outlined, so it covers whatever is
        // underneath.
        if (fill) c.drawRect(r, fillPaint) else { c.drawRect(r, clear); c.drawRect(r, line) }
    }
}
