/*
 * Computes the whole answer sheet in 300 DPI pixels from the question list: page size, frame, four
 * markers, every option centre and the optional student-number bubble columns, returned as one
 * ChoiceGeom. layoutJson reruns geom and writes those coordinates plus each item's scoring data as
 * JSON, so the JSON and the drawn card share geometry only when both get the same items and
 * digits. Questions fill columns of GROUP rows. Up to PER_BAND columns sit side by side as a band,
 * and further columns wrap into a new band below.
 */
package com.dorbedor.mark86

import kotlin.math.ceil

/**
 * 选择题卡片 → 300 DPI 几何 + layout JSON(scale=1.0，真实像素坐标)。
 * 四角各一个定位标记，学号栏可选（位于答题区右侧）。
 * 每列 GROUP 题，每组最多 PER_BAND 列，多出的折到下一"组行"。
 */
object ChoiceCard {
    // 300 DPI 单位：1 物理像素。
    const val GROUP = 10
    const val PER_BAND = 6
    const val COL_W = 330.0   // 题列宽
    const val ROW_H0 = 66.0   // 最小行距
    const val OPT_W = 56.0    // 选项块宽
    const val OPT_H = 30.0    // 选项块高
    // 学号气泡
    const val SID_W = 34.0
    const val SID_H = 22.0
    const val SID_STEP = 74.0 // 学号列间距

    const val MK = 46.0       // 定位标记边长
    const val BW = 8.0        // 粗题框线宽
    const val PAD = 40.0
    const val GAP = 20.0
    fun geom(items: List<SheetItem>, digitsIn: Int = 2): ChoiceGeom {
        require(items.isNotEmpty()) { "至少要一道选择题" }
        val nItem = items.size
        val digits = digitsIn.coerceIn(0, 6)
        val sidA = digits > 0
        val sidW = if (sidA) (digits * SID_STEP + 20) else 0.0
        // 25 items give nSlot 3, nBand 1 and bandCols 3; 70 items give nSlot 7, nBand 2 and
        // bandCols 6.
        val nSlot = ceil(nItem.toDouble() / GROUP).toInt()
        val nBand = ceil(nSlot / PER_BAND.toDouble()).toInt()
        val bandCols = minOf(nSlot, PER_BAND)
        // 题列起点：左侧标记右边再留 18
        val right = PAD + BW + GAP + MK + 18
        // Option spacing narrows as the count grows: 64 px for 4 options, 58 for 5, and 52
        // otherwise.
        val opStep = { n: Int -> if (n == 4) 64.0 else if (n == 5) 58.0 else 52.0 }
        // Each extra digit in the question number moves the options 18 px right, so question 10
        // starts 18 px further right than question 9.
        val lead = { q: SheetItem -> 56 + (q.no.toString().length - 1) * 18 }
        // A column is COL_W wide unless its widest row (number, options and an 8 px gap) needs
        // more: 370 for five options on two-digit numbers.
        val colW = maxOf(COL_W, items.maxOf { lead(it) + (it.options - 1) * opStep(it.options) + OPT_W + 8 })
        // For 25 items and 2 digits: sidW = 2*74 + 20 = 168, so pageW = 132 + 990 + 198 + 56 =
        // 1376. Without a student number the margin holds the right markers (MK), their GAP and 24.
        val pageW = right + bandCols * colW + (if (sidW > 0.0) (30 + sidW) else MK + GAP + 24) + PAD + BW + 8
        val INNER = 128.0                      // 答题区顶边
        val rowsPerCol = if (nBand <= 1) minOf(GROUP, nItem) else GROUP
        val need = rowsPerCol * nBand * ROW_H0 + INNER + 16
        // With a student-number area, TOP = 180 and sidBot = 180 + 56 + 270 + 14 = 520, which
        // covers the ten bubble rows 30 px apart plus margins.
        val TOP = (if (sidA) 52.0 else 0.0) + INNER   // 学号区顶边
        val sidBot = if (sidA) (TOP + 56 + 270 + 14) else 0.0
        // For 25 items, need = 10*66 + 144 = 804, which beats the student-number minimum of 602,
        // so pageH = 804 + 54 = 858.
        val pageH = maxOf(need, if (sidA) (sidBot + MK + GAP + 16) else 0.0) + PAD + BW + 6
        // 只有一组时把行距拉伸以铺满页面（ROW_H0..96）
        val free = pageH - PAD - BW - 8 - INNER
        // For 5 items and 2 digits, pageH is 656 and free is 472; 472 / 5 = 94.4 is between 66 and
        // 96, so rowH = 94.4. For 25 items, 674 / 25 falls below 66, so rowH stays 66.
        val rowH = if (nBand == 1 && free > 0.0) maxOf(ROW_H0, minOf(96.0, free / nItem)) else ROW_H0
        val x0 = PAD; val y0 = PAD
        val x1 = pageW - PAD
        val y1 = pageH - PAD
        // Markers sit BW + GAP = 28 px inside the frame; ds holds their top-left corners, and
        // mRight - MK is the left edge of the right-hand pair.
        val inset = PAD + BW + GAP
        val mRight = x1 - BW - GAP
        val mBottom = y1 - BW - GAP - MK
        val ds = listOf(
            doubleArrayOf(inset, inset), doubleArrayOf(mRight - MK, inset),
            doubleArrayOf(inset, mBottom), doubleArrayOf(mRight - MK, mBottom),
        )
        // 定位标记中心 = 标记左上角 + 23（半个标记边长）。
        val markers = ds.map { doubleArrayOf(it[0] + MK / 2, it[1] + MK / 2) }

        val qs = items.mapIndexed { i, it ->
            val b = i / GROUP
            val rowG = b / bandCols
            val colG = b % bandCols
            // For i = 65 with 6 columns per band: b = 6, rowG = 1, colG = 0 and rrow = 15, so the
            // question opens the first column of the second band.
            val rrow = i % GROUP + rowG * GROUP
            val colX = right + colG * colW
            val cy = INNER + rrow * rowH
            val opX = opStep(it.options)
            val drawG = colX + lead(it)
            val opts = (0 until it.options).map { k ->
                QOpt("" + (65 + k).toChar(), k * opX + drawG + OPT_W / 2, cy + OPT_H / 2)
            }
            QGeom(it.no, it.type, it.options, colX, cy, opts)
        }

        val sid = if (sidA) {
            // 学号区贴右侧标记列左边
            val sx0 = mRight - sidW - 4
            SidGeom(digits, sx0, (0 until digits).map { 20 + sx0 + it * SID_STEP }, TOP)
        } else null
        // w and h are truncated to Int, while x1 and y1 keep the unrounded page size.
        return ChoiceGeom(pageW.toInt(), pageH.toInt(), x0, y0, x1, y1, markers, qs, sid, rowH, INNER)
    }

    /**
     * layout JSON（学 86 解码用的真实像素坐标），与 geom 同几何。
     * scale=1.0（Android 无缩放）。
     */
    fun layoutJson(
        items: List<SheetItem>, digitsIn: Int = 2, tplName: String = ""
    ): String {
        // This reruns geom with the same arguments, so it throws on the same input that geom
        // rejects.
        val g = geom(items, digitsIn)
        val j = org.json.JSONObject()
        j.put("dpi", 300)
        j.put("width", g.w)
        j.put("height", g.h)
        j.put("markers", org.json.JSONArray().apply {
            g.markers.forEach { put(org.json.JSONArray().put(it[0]).put(it[1])) }
        })
        j.put("marker_size", MK)
        j.put("marker_tl_cross", true)  // 左上"+"区分其余方块
        j.put("frame", org.json.JSONObject().put("rect", org.json.JSONArray().put(g.x0).put(g.y0).put(g.x1).put(g.y1)).put("width", BW))
        j.put("type", "choice_sheet")
        j.put("paper", "STRIP")
        j.put("scale", 1.0)
        j.put("choice", org.json.JSONObject().apply {
            put("per_col", GROUP)
            put("questions", org.json.JSONArray().apply {
                g.qs.forEach { q ->
                    put(org.json.JSONObject().apply {
                        put("no", q.no)
                        put("type", q.type)
                        put("options", org.json.JSONObject().apply {
                            q.opts.forEach { op -> put(op.letter, org.json.JSONArray().put(op.cx).put(op.cy)) }
                        })
                        put("shape", "rect")
                    })
                }
            })
        })
        j.put("sid", org.json.JSONObject().apply {
            put("rule", "leading_blank_as_zero")
            val g0 = g.sid
            if (g0 == null) {
                // With no student number, the sid object is still written, with digits 0 and an
                // empty column list.
                put("digits", 0); put("cols", org.json.JSONArray())
            } else {
                put("digits", g0.digits)
                put("cols", org.json.JSONArray().apply {
                    g0.cxs.forEachIndexed { i, cx ->
                        put(org.json.JSONObject().apply {
                            put("index", i)
                            put("x", cx)
                            put("bubbles", org.json.JSONObject().apply {
                                for (d in 0 until 10) {
                                    // This uses the same formula as CardRender, so for top 180
                                    // digit 0 sits at y 247.
                                    put("$d", org.json.JSONArray().put(cx).put(g0.top + 56 + d * 30 + 11.0))
                                }
                            })
                            // x 方向容差带：左右各 12
                            put("hand_x0", cx - 12)
                            put("hand_x1", cx + 12)
                        })
                    }
                })
            }
        })
        j.put("bubble", org.json.JSONObject().apply {
            put("opt", org.json.JSONArray().put(OPT_W).put(OPT_H))
            put("sid", org.json.JSONArray().put(SID_W).put(SID_H))
            put("shape", "rect")
        })
        j.put("items", org.json.JSONArray().apply {
            items.forEach { item ->
                put(org.json.JSONObject().apply {
                    put("no", item.no); put("type", item.type)
                    put("options", item.options); put("score", item.score)
                    put("answers", org.json.JSONArray().apply {
                        item.answers.forEach { c -> put("$c") }
                    })
                    put("multiRule", item.multiRule)
                    put("multiFixed", item.multiFixed)
                })
            }
        })
        j.put("tpl_name", tplName)
        return j.toString()
    }
}
