/*
 * Draws the answer sheet into an ARGB bitmap using the pixel geometry from ChoiceCard.geom, so the
 * picture lines up with the coordinates that layoutJson writes. It then saves that bitmap as a
 * PNG, or wraps it in a one-page PDF. render must run first; savePng and savePdf only take its
 * bitmap and a target file. Drawing goes in this order: white background, thick frame, four corner
 * markers, question numbers with lettered option boxes, then the optional student-number column.
 */
package com.dorbedor.mark86

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * 学 86 系：移动端 Bitmap 渲染为 300 DPI 位图 → PNG / PDF（嵌位图）。
 * 几何（w,h,markers,qs,sid）与 ChoiceCard.layoutJson 同一份 geom，保证布局 JSON 与图台一致。
 */
object CardRender {

    /**
     * geom throws on an empty item list and clamps digits to 0..6, and digits 0 leaves out the
     * student-number area; the bitmap is geom.w by geom.h pixels.
     */
    fun render(items: List<SheetItem>, digits: Int = 2): Bitmap {
        val geom = ChoiceCard.geom(items, digits)
        val bm = Bitmap.createBitmap(geom.w, geom.h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bm)
        // A new ARGB_8888 bitmap starts transparent, so without this fill the PNG would have no
        // white background.
        c.drawColor(Color.WHITE)

        val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
        pen.style = Paint.Style.STROKE
        // The BW-wide stroke is centred on the frame rectangle, so the 8 px line spans 4 px on
        // each side of x0..x1 and y0..y1.
        pen.strokeWidth = ChoiceCard.BW.toFloat()
        c.drawRect(RectF(geom.x0.toFloat(), geom.y0.toFloat(), geom.x1.toFloat(), geom.y1.toFloat()), pen)

        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
        fill.style = Paint.Style.FILL
        // Each marker is a filled 46 px square centred on its geom point, so a centre at (x, y)
        // covers x-23..x+23 and y-23..y+23.
        for ((i, m) in geom.markers.withIndex()) {
            val mx = m[0] - ChoiceCard.MK / 2.0
            val my = m[1] - ChoiceCard.MK / 2.0
            c.drawRect(mx.toFloat(), my.toFloat(), (mx + ChoiceCard.MK).toFloat(), (my + ChoiceCard.MK).toFloat(), fill)
            if (i == 0) {  // 左上标记挖白色「+」，与其余三个标记区分
                // With t = 23 - 6 = 17, the white cross arms are 34 px long and 12 px thick, which
                // leaves a 6 px black rim at each arm end.
                val cx = m[0].toFloat(); val cy = m[1].toFloat(); val t = (ChoiceCard.MK / 2.0 - 6).toFloat()
                val w = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
                c.drawRect(cx - t, cy - 6, cx + t, cy + 6, w)
                c.drawRect(cx - 6, cy - t, cx + 6, cy + t, w)
            }
        }

        val tPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK; textSize = 25f; typeface = Typeface.DEFAULT_BOLD
        }
        val opFont = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK; textSize = 19f; textAlign = Paint.Align.CENTER
        }
        val pu = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
        pu.style = Paint.Style.STROKE; pu.strokeWidth = 2.2f

        for (q in geom.qs) {
            tPaint.textAlign = Paint.Align.LEFT
            // The question number is left-aligned at the column start, with its baseline 11 px
            // below the row top.
            c.drawText("${q.no}.", q.gx.toFloat(), (q.gy + 11).toFloat(), tPaint)
            for (op in q.opts) {
                // Each option box is 56 by 30 px, centred on the option point from geom; the
                // letter baseline sits 7 px below that centre.
                val lx = (op.cx - ChoiceCard.OPT_W / 2).toFloat()
                val ly = (op.cy - ChoiceCard.OPT_H / 2).toFloat()
                c.drawRect(lx, ly, lx + ChoiceCard.OPT_W.toFloat(), ly + ChoiceCard.OPT_H.toFloat(), pu)
                c.drawText(op.letter, op.cx.toFloat(), (op.cy + 7).toFloat(), opFont)
            }
        }

        geom.sid?.let { sid ->
            val ty = sid.top.toFloat()
            val x0 = sid.sx0.toFloat()
            // 气泡区顶边
            val y0 = ty + 56
            // This vertical rule runs 14 px left of the student-number block, from just above the
            // title down to 4 px past the last bubble row (y0 + 274).
            c.drawLine(x0 - 14, ty - 4, x0 - 14, 270 + y0 + 4, pu)
            // 位数标签
            val tag = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(60,60,60); textSize = 15f }
            c.drawText("学号（${sid.digits} 位）", x0 + 2, ty + 12, tag)
            val lbl = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(140,140,140); textSize = 13f; textAlign = Paint.Align.CENTER
            }
            // Column labels are one word for 1 digit and tens and units for 2 digits; any other
            // count gets an ordinal label per column.
            val nm = when (sid.digits) {
                1 -> arrayOf("学号")
                2 -> arrayOf("十位","个位")
                else -> Array(sid.digits) { "第${it+1}位" }
            }
            val numP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK; textSize = 14f; textAlign = Paint.Align.CENTER
            }
            for ((i, cx) in sid.cxs.withIndex()) {
                val x = cx.toFloat()
                c.drawText(nm.getOrElse(i) { "第${i+1}位" }, x, ty + 30, lbl)
                for (d in 0 until 10) {
                    // Digit d sits at top + 56 + d*30 + 11, so 0 is at y0 + 11 and 9 at y0 + 281;
                    // layoutJson writes bubble centres with the same formula, so both must change
                    // together.
                    val y = d * 30 + y0 + 11.0
                    val lx = (cx - ChoiceCard.SID_W / 2).toFloat()
                    val ly = (y - ChoiceCard.SID_H / 2).toFloat()
                    c.drawRect(lx, ly, lx + ChoiceCard.SID_W.toFloat(), ly + ChoiceCard.SID_H.toFloat(), pu)
                    // 黑色数字
                    c.drawText(d.toString(), x, (y + 5).toFloat(), numP)
                }
            }
        }
        return bm
    }

    /** 保存为 PNG。 */
    @Throws(IOException::class)
    fun savePng(bm: Bitmap, f: File) {
        f.parentFile?.mkdirs()
        // The quality value of 100 has no effect for lossless PNG; the stream is closed by use
        // even if compress fails.
        FileOutputStream(f).use { out -> bm.compress(Bitmap.CompressFormat.PNG, 100, out) }
    }

    @Throws(IOException::class)
    fun savePdf(bm: Bitmap, f: File) {
        f.parentFile?.mkdirs()
        val doc = PdfDocument()
        val dpi = 300f
        // PDF points (72pt/inch): widthPt = pxW * 72 / dpi
        val wPt = (bm.width * 72f / dpi).toInt().coerceAtLeast(1)
        val hPt = (bm.height * 72f / dpi).toInt().coerceAtLeast(1)
        val page = doc.startPage(PdfDocument.PageInfo.Builder(wPt, hPt, 1).create())
        val p = Paint(Paint.FILTER_BITMAP_FLAG)
        // The bitmap is scaled down to fill the whole page; FILTER_BITMAP_FLAG smooths that
        // scaling.
        page.canvas.drawBitmap(bm, null, RectF(0f, 0f, wPt.toFloat(), hPt.toFloat()), p)
        // The page must be finished before writeTo, and close releases the document after it has
        // been written, or when opening the file or writing fails.
        doc.finishPage(page)
        try { FileOutputStream(f).use { out -> doc.writeTo(out) } } finally { doc.close() }
    }
}
