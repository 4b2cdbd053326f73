/*
 * Reads a photographed answer sheet from a grayscale image. It first brightens dark shots, then
 * locates the sheet either from a frame homography that passes the landmark check or from four
 * dark corner blobs, and fits an 8-parameter projective map from sheet coordinates to pixels.
 * Every bubble is sampled through that map by patchStats, which measures what share of a ring
 * around the bubble centre is darker than the local paper white. Student-number columns and choice
 * questions each try 25 small shifts to find the best-aligned position, then read their fills at
 * that shift, and choice fills are rescaled against each question's own baseline before thresholds
 * decide the answer. Warnings accumulate in one message list, and failed location, edge or glare
 * checks return early with an empty result and a single reason.
 */
package com.dorbedor.mark86

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * OMR 识别引擎。
 * 输入：灰度图 g 与答题卡版式 sheet。
 * 输出：学号字符串 + 每题识别出的选项（-=空白 / X=多涂）+ 提示信息。
 */
object OmrEngine {

    /**
     * Used only to build the binary mask in findMarkers, not for bubble reading.
     */
    private const val DARK = 95          // 找定位块时灰度低于此记为黑
    /**
     * Width of the downscaled detection mask; a 3000-px-wide photo gives scale 0.3, so each mask
     * cell samples about every 3.3 source pixels.
     */
    private const val DETECT_W = 900
    /**
     * Compared against relative fills for choice questions but against raw fills for
     * student-number digits.
     */
    private const val FILL_FULL = 0.6    // 视为该格已涂
    private const val FILL_FAINT = 0.12  // 低于此视为没涂；介于两者之间给出“涂得淡”的提示

    /**
     * On any failed location, edge or glare check the result has an empty student number and
     * answer list and carries one reason message.
     */
    fun recognize(g: Gray, sheet: AnswerSheet): OmrResult {
        val msgs = mutableListOf<String>()
        // 整幅偏暗时先做对比度拉伸
        val gray = normalizeIfDark(g)
        // 稀疏采样统计全白（≥250）像素的比例，后面用来判断反光/过曝
        var blownCheckPix = 0L
        var totalCheckPix = 0L
        // Every 7th pixel on both axes is checked; a 700×700 image yields 100×100 = 10,000
        // samples.
        val blownStep = 7
        run {
            var yy = 0; while (yy < gray.h) { var xx = 0
                while (xx < gray.w) { val lum = gray.gray(xx, yy); totalCheckPix++; if (lum >= 250) blownCheckPix++; xx += blownStep }
                yy += blownStep }
        }
        // Example: 150 pure-white samples out of 10,000 give 0.015, above the 0.012 limit applied
        // at the end for the glare verdict.
        val blownRatio = if (totalCheckPix > 0) blownCheckPix.toDouble() / totalCheckPix else 0.0

        val markers = sheet.markers
        var homo: DoubleArray? = null
        val detectedForFallback: List<DoubleArray>?
        // 有画框的版式先用 FrameFinder 求单应，候选须通过 landmarksOk 校验；没有候选时退回四角定位块。
        val sheetHasFrame = sheet.frameRect != null
        // Estimated once and reused as the reference white for the landmark checks and every
        // bubble measurement.
        val refWhite = paperWhite(gray)
        val frameCandidates = if (sheetHasFrame) FrameFinder.homographies(gray, sheet) else emptyList()
        // Candidates are tried in order and the first whose mapped markers read dark is used.
        val frameHomo = if (sheetHasFrame) frameCandidates.firstOrNull { landmarksOk(gray, it, sheet, refWhite) } else null
        val detectLog = if (frameHomo != null) "frame" else "markers"
        // Blob detection is only reached when FrameFinder returned no candidates at all; if
        // candidates exist but all fail the landmark check, the run ends here.
        if (frameHomo == null && frameCandidates.isNotEmpty()) {
            msgs.add("答题卡框对不上（四角定位块没在应该在的位置），把整框放正、别裁掉边再拍")
            return OmrResult("", emptyList(), msgs, debug = "frame=bad", corners = null)
        }
        if (frameHomo != null) {
            homo = frameHomo
            detectedForFallback = null
        } else {
            val found = findMarkers(gray)
            if (found == null) {
                msgs.add(
                    if (sheetHasFrame) "没看到答题卡的框，把框放进画面、四角别被挡住"
                    else "没找到四角定位黑块，请把整张卡放进画面、四角不要被挡住",
                )
                return OmrResult("", emptyList(), msgs, debug = "markers=0")
            }
            detectedForFallback = found
            // Points are paired by index, so sheet.markers must be listed in the same top-left,
            // top-right, bottom-right, bottom-left order that findMarkers returns.
            homo = homography(markers, found)
            if (homo == null) {
                msgs.add("四角定位失败（几何退化），请重拍")
                return OmrResult("", emptyList(), msgs, debug = "homography=null")
            }
        }
        val h = homo
        // Debug text is either the detected blob centres rounded to pixels, such as
        // "markers=120,85; 980,90; …", or "frame=frame".
        val sDet = (if (detectedForFallback != null)
            detectedForFallback.joinToString("; ") { "${it[0].roundToInt()},${it[1].roundToInt()}" } else {
            "frame"
        })
        val detectDbg = "$detectLog=$sDet"
        // 画框四角映射到图像上的位置；没有画框时用找到的定位块
        val corners = run {
            val fr = sheet.frameRect
            if (fr != null) {
                listOf(
                    mapPoint(h, fr[0], fr[1]),
                    mapPoint(h, fr[2], fr[1]),
                    mapPoint(h, fr[2], fr[3]),
                    mapPoint(h, fr[0], fr[3]))
            } else detectedForFallback?.let { d -> listOf(d[0], d[1], d[2], d[3]) }
        }
        val edge = outOfFrame(gray, h, sheet)
        if (edge != null) return OmrResult("", emptyList(), listOf(edge), debug = detectDbg,
            corners = null)
        // Frame homographies were already checked when chosen, so only the blob-based mapping is
        // verified here.
        if (!sheetHasFrame && !landmarksOk(gray, h, sheet, refWhite))
            return OmrResult("", emptyList(), listOf("答题卡框对不上（四角定位块没在应该在的位置），把整框放正、别裁掉边再拍"),
                debug = detectDbg, corners = null)

        // ---- 学号 ----
        val sidDigits = sheet.sidDigits; val cols = sheet.sidCols
        val digits = mutableListOf<String?>(); val sidUncertain = mutableListOf<Int>()
        for (i in 0 until sidDigits) {
            // 在小范围平移里找本列对得最齐的偏移
            val spanX = max(1.0, sheet.scale * 21.0 * 1.15 * 0.35)
            val spanY = max(1.0, sheet.scale * 14.0 * 1.15 * 0.35)
            val sidCands = mutableListOf<Pair<Double, Double>>()
            for (dx in doubleArrayOf(0.0, -spanX, spanX, -spanX / 2, spanX / 2)) for (dy in doubleArrayOf(
                0.0, -spanY, spanY, -spanY / 2, spanY / 2
            )) sidCands.add(dx to dy)
            var top = -1.0; var pdx = 0.0; var pdy = 0.0
            for ((dx, dy) in sidCands) {
                val f = colTop(i, cols, gray, h, sheet, refWhite, dx, dy)
                // A shift replaces the current one only if it beats it by more than 0.02, so
                // near-ties keep the earlier, smaller shift; top starts at −1, so the unshifted
                // candidate is always accepted first.
                if (f > top + 0.02) { top = f; pdx = dx; pdy = dy }
            }
            var best = 0.0; var bv = -1
            // Cells for column i sit at cols[i*10 + dv]; indices past cols.size are skipped, and
            // the strict comparison keeps the lower digit on ties.
            for (dv in 0..9) {
                val v = i * 10 + dv
                if (v >= cols.size) continue
                val fi = patchFill(gray, h, cols[v], sheet, true, pdx, pdy, refWhite = refWhite)
                if (!fi.isNaN() && fi > best) { best = fi; bv = dv }
            }
            // Example: best 0.7 gives a certain digit, 0.45 gives the digit but flags the column,
            // 0.2 gives a blank but flags it, and below 0.12 gives a silent blank.
            if (best >= FILL_FULL) digits.add(bv.toString())
            else if (best >= 0.3 && bv >= 0) { digits.add(bv.toString()); sidUncertain.add(i) }
            else digits.add(null)
            // Faint marks between 0.12 and 0.3 leave the digit blank yet still get the column
            // reported.
            if (best >= FILL_FAINT && best < 0.3) sidUncertain.add(i)
        }
        // 空位记为 "_"；规则为 leading_blank_as_zero 时，第一个已填数字之前的空位补 0
        val sidSb = StringBuilder(); var seenDigit = false
        // Example: digits [null, null, 3, null] become "003_" under leading_blank_as_zero and
        // "__3_" otherwise.
        for (v in digits) {
            if (v == null) {
                sidSb.append(if (sheet.sidRule == "leading_blank_as_zero" && !seenDigit) "0" else "_")
            } else { sidSb.append(v); seenDigit = true }
        }
        val sid = sidSb.toString()
        // True only when no column reached 0.3, since weaker readings are stored as null.
        val sidBlank = digits.all { it == null }
        // Columns are shown 1-based, so uncertain indices [2, 0] print as "1、3".
        if (sidUncertain.isNotEmpty()) msgs.add("学号第 ${sidUncertain.distinct().sorted().joinToString("、") { (it + 1).toString() }} 位涂得偏淡，建议核对")

        // ---- 选择 ----
        // 每题按本题内部的相对深浅定标：各格填涂率减去本题 25% 分位的基线，再除以 (1 − 基线)。
        val choiceFills = mutableMapOf<Int, Map<String, Double>>()
        val answers = mutableListOf<String>()
        // pos maps each option label to its sheet-coordinate centre; questions are numbered from 1
        // in list order.
        for ((qi, pos) in sheet.choiceQuestions.withIndex()) {
            val q = qi + 1
            var best = -1.0; var bdx = 0.0; var bdy = 0.0
            // Wider search than for student digits: at scale 1.0, spanX ≈ 10.35 and spanY ≈ 8.86,
            // with a floor of 2 sheet units.
            val spanX = max(2.0, sheet.scale * 20.0 * 1.15 * 0.45)
            val spanY = max(2.0, sheet.scale * 14.0 * 1.15 * 0.55)
            val cands = mutableListOf<Pair<Double, Double>>()
            for (dx in doubleArrayOf(0.0, -spanX, spanX, -spanX / 2, spanX / 2)) for (dy in doubleArrayOf(
                0.0, -spanY, spanY, -spanY / 2, spanY / 2
            )) cands.add(dx to dy)
            for ((dx, dy) in cands) {
                // Each shift is scored by its single strongest bubble using the coarse 9×7
                // approximate sampling.
                val f = topAt(pos, gray, h, sheet, refWhite, dx, dy)
                if (f > best + 0.02) { best = f; bdx = dx; bdy = dy }
            }
            // 参考白取本题各格周围局部纸白的最大值（不低于整幅纸白）
            var patchBase = refWhite
            for (o in pos.values) {
                // A 17×13 grid is enough here because only the local white level is taken from
                // each option.
                val pt = patchStats(gray, h, o, sheet, false, bdx, bdy, 17, 13, refWhite)
                if (!pt.white.isNaN() && pt.white > patchBase) patchBase = pt.white
            }
            val fills = HashMap<String, Double>()
            val inks = HashMap<String, Double>()
            for ((opt, center) in pos) {
                // Full 47×33 sampling at the chosen shift, with the question's local white as
                // reference.
                val pt = patchStats(gray, h, center, sheet, false, bdx, bdy, 47, 33, patchBase)
                fills[opt] = pt.fill
                inks[opt] = pt.inkMean
            }
            // 基线：有效格填涂率的 25% 分位
            val vals = fills.values.filter { !it.isNaN() }.sorted()
            // Example: sorted fills [0.02, 0.05, 0.10, 0.80] give rank 0.75, so baseline =
            // 0.02×0.25 + 0.05×0.75 = 0.0425.
            val baseline = pct(vals, 0.25)
            val headroom = max(0.01, 1.0 - baseline)   // 分母下限，避免基线接近 1 时放大噪声
            val rel = HashMap<String, Double>()
            // Unmeasurable options count as 0; example: baseline 0.05, headroom 0.95, fill 0.62
            // gives (0.62 − 0.05)/0.95 = 0.60, exactly FILL_FULL.
            for ((opt, f) in fills) rel[opt] = if (f.isNaN()) 0.0 else max(0.0, (f - baseline) / headroom)
            choiceFills[q] = rel.toSortedMap()
            // Labels are sorted so that multi-mark messages list options in order.
            val filled = rel.filterValues { it >= FILL_FULL }.keys.toList().sorted()
            val close = rel.filterValues { it >= FILL_FAINT && it < FILL_FULL }
            if (filled.isEmpty() && close.isEmpty()) {
                answers.add("-"); msgs.add("第 $q 题没有填涂")
            } else if (filled.isEmpty()) {
                // With only faint marks, the strongest one is taken as the answer and flagged for
                // review.
                val top = close.maxBy { it.value }
                answers.add(top.key)
                msgs.add("第 $q 题涂得淡（${(top.value * 100).roundToInt()}%），已按 ${top.key} 判，建议复核")
            } else if (filled.size == 1) {
                answers.add(filled[0])
                // 填涂率够高但墨色均值相对参考白偏浅：按浅铅笔处理，照样识别但提示复核
                val ink = inks[filled[0]] ?: 255.0
                val saturation = fills[filled[0]] ?: 0.0
                // saturation is the raw fill, not the relative one; example with patchBase 220: a
                // 0.5 fill whose ink averages above 127.6 is reported as light pencil.
                if (saturation >= 0.45 && ink > patchBase * 0.58) {
                    msgs.add("第 $q 题涂得淡（铅笔浅），建议复核")
                } else if (close.isNotEmpty() && close.values.max() >= 0.3) {
                    msgs.add("第 $q 题另有淡涂痕迹")
                }
            } else {
                // filled has at least two entries here, so ordered[1] exists.
                val ordered = filled.sortedByDescending { rel[it]!! }
                val f0 = rel[ordered[0]]?:0.0; val f1 = rel[ordered[1]]?:0.0
                val gap = f0 - f1
                // Example: relative fills 0.90 and 0.70 give a gap of 0.20, so the heavier option
                // is chosen but flagged; a gap of 0.10 yields "X".
                if (gap >= 0.15) { // 最重的一格明显领先次重的一格时按它判
                    answers.add(ordered[0])
                    if (gap < 0.25) msgs.add("第 $q 题 ${ordered.joinToString("")} 都有墨迹，已按最重的 ${ordered[0]} 判，建议复核")
                } else {
                    answers.add("X")
                    msgs.add("第 $q 题涂了 ${filled.joinToString("")}，多涂按 0 分")
                }
            }
        }
        // 学号整片空白：若有题读到了内容且全白像素偏多，判为反光/过曝要求重拍
        if (sidBlank) {
            // The glare verdict needs a blank student number, more than 1.2% pure-white samples
            // and at least one answer read; it returns corners so the caller can still draw the
            // sheet outline.
            if (blownRatio > 0.012 && answers.any { it != "-" }) {
                return OmrResult("", emptyList(),
                    listOf("画面有反光/过曝（${(blownRatio * 100).roundToInt()}% 的像素全白），把手机挪开一点、避开灯光再拍"),
                    debug = detectDbg, corners = corners)
            }
            msgs.add("学号整片空白，读不出学号")
        }
        // choiceFills holds each question's relative fills keyed by option label in sorted order.
        return OmrResult(sid, answers, msgs, debug = detectDbg, corners = corners, choiceFills = choiceFills)
    }
    /**
     * Scores one shift cheaply with approximate mapping and a 9×7 grid; returns 0 when every cell
     * is unmeasurable.
     */
    private fun colTop(i: Int, cols: List<DoubleArray>, g: Gray, h: DoubleArray, sheet: AnswerSheet, refWhite: Double, dx: Double, dy: Double): Double {
        // 学号本列各数字格里最大的填涂率，只用来比较平移候选谁对得最齐
        var top = 0.0
        for (dv in 0..9) { val v = i * 10 + dv; if (v < cols.size) { val f = patchFill(g, h, cols[v], sheet, true, dx, dy, 9, 7, refWhite, true); if (!f.isNaN() && f > top) top = f } }
        return top
    }
    /**
     * Same cheap scoring as colTop, taken over all options of one choice question.
     */
    private fun topAt(opts: Map<String, DoubleArray>, g: Gray, h: DoubleArray, sheet: AnswerSheet, refWhite: Double, dx: Double, dy: Double): Double {
        var t = 0.0; for ((_, p) in opts) { val f = patchFill(g, h, p, sheet, false, dx, dy, 9, 7, refWhite, true); if (!f.isNaN() && f > t) t = f }; return t
    }

    /**
     * 对比度拉伸：整幅平均灰度低于 105 时，把 2% 分位映射到 0、99.5% 分位映射到 235。
     * 两个分位相差不超过 8 时保持原图。
     */
    fun normalizeIfDark(g: Gray): Gray {
        // The histogram and mean come from every 3rd pixel on both axes.
        val dark = IntArray(256); var darkSum = 0.0; var darkCnt = 0
        var gy = 0; while (gy < g.h) { var gx = 0
            while (gx < g.w) { val v = g.gray(gx, gy); dark[v]++; darkSum += v; darkCnt++; gx += 3 } ; gy += 3 }
        if (darkCnt == 0 || darkSum / darkCnt >= 105) return g // 已经够亮（不用拉伸）
        val shadow = quantile(dark, darkCnt, 0.02)     // 下分位 2%
        val whiteQ = quantile(dark, darkCnt, 0.995)    // 上分位 99.5%
        val span = (whiteQ - shadow)
        if (span <= 8) return g
        // Example: shadow 10 and whiteQ 160 give span 150 and scale ≈ 1.567, so grey 10 maps to 0
        // and 160 maps to 235.
        val scale = 235.0 / span
        // Values below the shadow clamp to 0, and values above whiteQ exceed 235 and clamp at 255.
        val lut = IntArray(256) { v -> ((v - shadow) * scale).toInt().coerceIn(0, 255) }
        return LutGray(g, lut)
    }

    /** 直方图 hist（共 total 个样本）的 q 分位灰度。 */
    private fun quantile(hist: IntArray, total: Int, q: Double): Int {
        // Returns the first grey level whose cumulative count reaches total×q; e.g. 1000 samples
        // at q 0.02 need a count of 20.
        val target = (total * q).toInt(); var acc = 0
        for (v in 0..255) { acc += hist[v]; if (acc >= target) return v }
        return 255
    }

    /**
     * Wraps the source without copying pixels: each read looks up the table, the coerceIn keeps
     * the index valid, and size is forwarded.
     */
    private class LutGray(private val src: Gray, private val lut: IntArray) : Gray {
        override val w: Int get() = src.w
        override val h: Int get() = src.h
        override fun gray(x: Int, y: Int) = lut[src.gray(x, y).coerceIn(0, 255)]
    }

    /**
     * cx and cy are in original image pixels, while area, w and h are counted in detection-mask
     * cells.
     */
    class Blob(val cx: Double, val cy: Double, val area: Int, val w: Int, val h: Int)

    /**
     * 在缩放到宽 DETECT_W 的二值图上用连通分量找四角定位黑块，
     * 返回左上、右上、右下、左下四块在原图中的中心；找不齐时返回 null。
     */
    private fun findMarkers(g: Gray): List<DoubleArray>? {
        /**
         * Scale is below 1 for images wider than 900 px and above 1 for narrower ones, which then
         * get upsampled.
         */
        val scale = DETECT_W.toDouble() / g.w
        val rows = (g.h * scale).roundToInt().coerceAtLeast(1)
        val n = rows * DETECT_W
        val mask = BooleanArray(n)                       // 灰度低于 DARK 记为黑
        for (yy in 0 until rows) {
            // Nearest-neighbour sampling: each mask cell reads one source pixel.
            val yd = (yy / scale).toInt().coerceIn(0, g.h - 1)
            for (xx in 0 until DETECT_W) mask[yy * DETECT_W + xx] = g.gray((xx / scale).toInt().coerceIn(0, g.w - 1), yd) < DARK
        }
        val visited = BooleanArray(n)
        val stack = IntArray(n)                          // 每格最多入栈一次，栈长 n 足够
        val comps = mutableListOf<Blob>()
        var start = 0
        /**
         * Scans every mask cell and flood-fills each unvisited dark cell with 4-connectivity using
         * an explicit stack.
         */
        while (start < n) {
            if (mask[start] && !visited[start]) {
                var top = 0; stack[top++] = start; visited[start] = true
                var sx = 0L; var sy = 0L; var area = 0; var minX = DETECT_W; var minY = rows; var maxX = -1; var maxY = -1
                while (top > 0) {
                    val i = stack[--top]; val x = i % DETECT_W; val y = i / DETECT_W
                    area++; sx += x; sy += y
                    if (x < minX) minX = x; if (x > maxX) maxX = x; if (y < minY) minY = y; if (y > maxY) maxY = y
                    if (x > 0 && mask[i - 1] && !visited[i - 1]) { visited[i - 1] = true; stack[top++] = i - 1 }
                    if (x < DETECT_W - 1 && mask[i + 1] && !visited[i + 1]) { visited[i + 1] = true; stack[top++] = i + 1 }
                    if (y > 0 && mask[i - DETECT_W] && !visited[i - DETECT_W]) { visited[i - DETECT_W] = true; stack[top++] = i - DETECT_W }
                    if (y < rows - 1 && mask[i + DETECT_W] && !visited[i + DETECT_W]) { visited[i + DETECT_W] = true; stack[top++] = i + DETECT_W }
                }
                val bw = maxX - minX + 1; val bh = maxY - minY + 1
                // 定位块的条件：面积 ≥60，外接框边长 ≥6，填满率 ≥0.72，长宽比 0.6–1.7
                val fillRatio = area.toDouble() / (bw * bh)
                val aspect = bw.toDouble() / bh
                // Size limits are in mask cells, so they scale with image width rather than
                // absolute pixels.
                if (area < 60 || bw < 6 || bh < 6 || fillRatio < 0.72 || aspect < 0.6 || aspect > 1.7) { start++; continue }
                // Dividing by scale converts the blob centroid back to original image coordinates.
                comps.add(Blob(sx.toDouble() / area / scale, sy.toDouble() / area / scale, area, bw, bh))
            }
            start++
        }
        if (comps.size < 4) return null
        /**
         * Only the 12 largest blobs compete for corners, so small dark specks are ignored whenever
         * larger blobs exist.
         */
        val top12 = comps.sortedByDescending { it.area }.take(12)
        fun pick(f: (Blob) -> Double, largest: Boolean): Blob? = if (largest) top12.maxByOrNull(f) else top12.minByOrNull(f)
        /**
         * Example: blobs at (50,60), (850,55), (860,1200) and (40,1190): the smallest x+y picks
         * (50,60), the largest x−y picks (850,55), the largest x+y picks (860,1200), and the
         * smallest x−y picks (40,1190).
         */
        val tl = pick({ it.cx + it.cy }, false) ?: return null
        val br = pick({ it.cx + it.cy }, true) ?: return null
        val tr = pick({ it.cx - it.cy }, true) ?: return null
        val bl = pick({ it.cx - it.cy }, false) ?: return null
        /**
         * Fails when one blob wins two corner roles.
         */
        if (listOf(tl, br, tr, bl).toSet().size < 4) return null
        fun dist(a: Blob, b: Blob) = sqrt((a.cx - b.cx) * (a.cx - b.cx) + (a.cy - b.cy) * (a.cy - b.cy))
        // 对边长度相差超过 25% 视为找错
        val w1 = dist(tl, tr)
        val w2 = dist(bl, br)
        /**
         * Example: edge lengths 800 and 1000 differ by 0.2 and pass, while 700 and 1000 differ by
         * 0.3 and fail.
         */
        if (abs(w1 - w2) / max(w1, w2) > 0.25) return null
        val h12 = dist(tl, bl)
        val h34 = dist(tr, br)
        if (abs(h12 - h34) / max(h12, h34) > 0.25) return null
        return listOf(doubleArrayOf(tl.cx, tl.cy), doubleArrayOf(tr.cx, tr.cy), doubleArrayOf(br.cx, br.cy), doubleArrayOf(bl.cx, bl.cy))
    }

    /**
     * Solves for h0..h7 with h8 fixed at 1: each correspondence gives u(h6x + h7y + 1) = h0x + h1y
     * + h2 and the same for v, stored as augmented rows whose last column is the right side.
     */
    private fun homography(paper: List<DoubleArray>, img: List<DoubleArray>): DoubleArray? {
        val a = Array(8) { DoubleArray(9) }
        for (i in 0 until 4) {
            val x = paper[i][0]; val y = paper[i][1]; val u = img[i][0]; val v = img[i][1]
            a[2 * i] = doubleArrayOf(
                x, y, 1.0, 0.0, 0.0, 0.0, -x * u, -y * u,
                u
            )
            a[2 * i + 1] = doubleArrayOf(
                0.0, 0.0, 0.0, x, y, 1.0, -x * v, -y * v,
                v
            )
        }
        // 带列主元的高斯-约当消元
        for (col in 0 until 8) {
            var piv = col; for (r in col + 1 until 8) if (abs(a[r][col]) > abs(a[piv][col])) piv = r
            // A near-zero pivot means the four points are degenerate, such as collinear or
            // repeated, and no map is returned.
            if (abs(a[piv][col]) < 1e-9) return null
            val t = a[col]; a[col] = a[piv]; a[piv] = t
            val div = a[col][col]; for (c in col until 9) a[col][c] /= div
            for (r in 0 until 8) if (r != col) {
                val f = a[r][col]; if (f != 0.0) for (c in col until 9) a[r][c] -= f * a[col][c]
            }
        }
        // After elimination the left 8×8 block is the identity, so column 8 holds the solution.
        return DoubleArray(8) { a[it][8] }
    }

    private fun mapPoint(h: DoubleArray, x: Double, y: Double): DoubleArray {
        // Returns (−1, −1) when the denominator vanishes; that point lies off the image, so
        // outOfFrame reports an edge and patchStats returns NaN.
        val den = h[6] * x + h[7] * y + 1.0
        if (abs(den) < 1e-9) return doubleArrayOf(-1.0, -1.0)
        return doubleArrayOf((h[0] * x + h[1] * y + h[2]) / den, (h[3] * x + h[4] * y + h[5]) / den)
    }

    // 校验单应：除第一个外的每个定位块，映射到图像后 5×5 采样的均值都要明显比纸白暗。
    private fun landmarksOk(g: Gray, h: DoubleArray, sheet: AnswerSheet, paperWhite: Double): Boolean {
        val m = sheet.markerSize
        for (i in sheet.markers.indices) {
            if (i == 0) continue               // 跳过第一个定位块
            val mp = mapPoint(h, sheet.markers[i][0], sheet.markers[i][1])
            // The 5×5 offsets reach ±0.18×markerSize around the mapped centre; with paper white
            // 220, the mean must be at most 121.
            val step = m * 0.18
            var sum = 0.0
            var cnt = 0
            for (dy in -2..2) for (dx in -2..2) {
                val x = (mp[0] + dx * step / 2).roundToInt(); val y = (mp[1] + dy * step / 2).roundToInt()
                sum += g.gray(x, y); cnt++
            }
            if (sum / cnt > 0.55 * paperWhite) return false   // 均值太亮：此处没有黑块
        }
        return true
    }

    // 所有格子的外接矩形四角映射到图像后，离边缘不足 4 像素即算出画，返回提示；否则返回 null。
    private fun outOfFrame(g: Gray, h: DoubleArray, sheet: AnswerSheet): String? {
        val pts = mutableListOf<DoubleArray>()
        // Only bubble centres are collected, so bubble radii are not part of the edge test.
        for (m in sheet.choiceQuestions) for ((_, p) in m) pts.add(p)
        for (p in sheet.sidCols) pts.add(p)
        if (pts.isEmpty()) return null
        var minX = pts[0][0]; var minY = pts[0][1]; var maxX = minX; var maxY = minY
        for (p in pts) {
            if (p[0] < minX) minX = p[0]; if (p[0] > maxX) maxX = p[0]
            if (p[1] < minY) minY = p[1]; if (p[1] > maxY) maxY = p[1]
        }
        for (c in listOf(doubleArrayOf(minX, minY), doubleArrayOf(maxX, minY), doubleArrayOf(maxX, maxY), doubleArrayOf(minX, maxY))) {
            val mp = mapPoint(h, c[0], c[1])
            // When several sides are exceeded, right is reported first, then left, bottom and top.
            if (mp[0] < 4.0 || mp[1] < 4.0 || mp[0] > g.w - 4.0 || mp[1] > g.h - 4.0) {
                val side = if (mp[0] > g.w - 4.0) "右" else if (mp[0] < 4.0) "左" else if (mp[1] > g.h - 4.0) "下" else "上"
                return "答题卡有一边出画了（${side}边），往画面中间挪一点再拍"
            }
        }
        return null
    }

    /** 纸白估计：稀疏采样灰度的 90% 分位，下限 60；没有样本时取 230。 */
    private fun paperWhite(g: Gray): Double {
        val samples = mutableListOf<Int>()
        // Example: a 3000×4000 image gives step 50, about 60×80 samples.
        val step = max(8, minOf(g.w, g.h) / 60)
        var y = 0; while (y < g.h) { var x = 0; while (x < g.w) { samples.add(g.gray(x, y)); x += step }; y += step }
        if (samples.isEmpty()) return 230.0
        // For 100 samples this takes sorted index 89.
        samples.sort(); return samples[(samples.size - 1) * 9 / 10].toDouble().coerceAtLeast(60.0)
    }

    /**
     * 某格的填涂率（环形/方环区域内墨点所占比例）。
     *
     * @param approxMap true 时用该点附近的线性近似代替逐点单应（候选搜索用）
     * @param refWhite 参考纸白，本格白度取不低于它的 0.9 倍
     */
    private fun patchFill(
        g: Gray, h: DoubleArray, center: DoubleArray, sheet: AnswerSheet, isSidDigit: Boolean, dx: Double = 0.0, dy: Double = 0.0, nx: Int = 47, ny: Int = 33, refWhite: Double = 0.0, approxMap: Boolean = false
    ): Double = patchStats(g, h, center, sheet, isSidDigit, dx, dy, nx, ny, refWhite, approxMap).fill

    /** 一格的采样结果：白度、填涂率、墨色均值。 */
    private class Patch(val white: Double, val fill: Double, val inkMean: Double)
    /**
     * Maps the shifted centre, then samples an nx×ny grid over u, v in [−1, 1] scaled by rx and ry
     * sheet units. Samples inside radius 0.74 but outside 0.34 form the ring, and fill is the
     * share of ring samples darker than the ink threshold. Fill is NaN when the centre is
     * unmappable, the approximation is degenerate, fewer than 12 samples land or fewer than 10
     * fall in the ring.
     */
    private fun patchStats(
        g: Gray, h: DoubleArray, center: DoubleArray, sheet: AnswerSheet, isSidDigit: Boolean, dx: Double = 0.0, dy: Double = 0.0, nx: Int = 47, ny: Int = 33, refWhite: Double = 0.0, approxMap: Boolean = false
    ): Patch {
        val px = center[0] + dx; val py = center[1] + dy
        val img0 = mapPoint(h, px, py); if (img0[0] < 0 || img0[1] < 0) return Patch(Double.NaN, Double.NaN, Double.NaN)
        var jx = doubleArrayOf(); var jy = doubleArrayOf()
        if (approxMap) {
            // Images of points one sheet unit right and below; their offsets from img0 approximate
            // the local Jacobian columns.
            jx = mapPoint(h, px + 1, py); jy = mapPoint(h, px, py + 1)
            // 近似方向退化时返回 NaN
            if ((jx[0] - img0[0]) * (jx[0] - img0[0]) + (jx[1] - img0[1]) * (jx[1] - img0[1]) < 1e-12 ||
                (jy[0] - img0[0]) * (jy[0] - img0[0]) + (jy[1] - img0[1]) * (jy[1] - img0[1]) < 1e-12) return Patch(Double.NaN, Double.NaN, Double.NaN)
        }
        val rOuter = 0.74; val rInner = 0.34
        val rectMask = sheet.bubbleShape == "rect"
        /**
         * At scale 1.0, rx is 24.15 for digits and 23.0 for choices, and ry is 16.1.
         */
        val rx = max(2.0, (if (isSidDigit) 21.0 else 20.0) * sheet.scale * 1.15)
        val ry = max(2.0, 1.15 * (sheet.scale * 14.0))
        val n = nx * ny; val intens = IntArray(n); val isInk = BooleanArray(n); var cnt = 0
        for (iy in 0 until ny) for (ix in 0 until nx) {
            // Cell centres; with nx = 9, u runs from −0.889 to 0.889 in steps of 0.222.
            val u = -1.0 + 2.0 * (ix + 0.5) / nx; val v = -1.0 + 2.0 * (iy + 0.5) / ny
            val ix2: Int; val iy2: Int
            if (approxMap) {
                // 线性近似：img ≈ img0 + u·rx·(jx − img0) + v·ry·(jy − img0)
                val px2 = img0[0] + u * rx * (jx[0] - img0[0]) + v * ry * (jy[0] - img0[0])
                val py2 = img0[1] + u * rx * (jx[1] - img0[1]) + v * ry * (jy[1] - img0[1])
                ix2 = px2.roundToInt().coerceIn(0, g.w - 1); iy2 = py2.roundToInt().coerceIn(0, g.h - 1)
                intens[cnt] = g.gray(ix2, iy2)
            } else {
                val img = mapPoint(h, px + u * rx, py + v * ry); if (img[0] < 0 || img[1] < 0) continue
                ix2 = img[0].roundToInt().coerceIn(0, g.w - 1); iy2 = img[1].roundToInt().coerceIn(0, g.h - 1)
                intens[cnt] = g.gray(ix2, iy2)
            }
            // For rectangular bubbles the same radii bound a square ring instead of a circular
            // one.
            val inMask = if (rectMask) (abs(u) <= rOuter && abs(v) <= rOuter)
                         else          ((u * u + v * v) <= rOuter * rOuter)
            val inHole = if (rectMask) (abs(u) <= rInner && abs(v) <= rInner)
                         else          ((u * u + v * v) <= rInner * rInner)
            isInk[cnt] = inMask && !inHole
            cnt++
        }
        if (cnt < 12) return Patch(Double.NaN, Double.NaN, Double.NaN)
        // 白度取全部采样的 90% 分位，且不低于 0.9 × refWhite；墨点只在环内统计
        val sorted = IntArray(cnt) { intens[it] }.also { it.sort() }
        /**
         * With the default 1551 samples this is sorted index 1395.
         */
        val white = max(sorted[((cnt - 1) * 0.9).toInt()].toDouble(), 0.9 * refWhite)
        // 低于此灰度的采样点记为墨
        val inkThreshold = max(30.0, 0.8 * white)
        var inkSum = 0L; var inkCnt = 0; var insideCnt = 0
        for (i in 0 until cnt) if (isInk[i]) { insideCnt++; val v = intens[i]; if (v < inkThreshold) { inkCnt++; inkSum += v } }
        /**
         * Too few ring samples yields NaN fill with ink mean 255.
         */
        if (insideCnt < 10) return Patch(white, Double.NaN, 255.0)
        val inkMean = if (inkCnt > 0) inkSum.toDouble() / inkCnt else white  // 墨点灰度均值；没有墨点时取白度
        /**
         * Example: 90 ink points among 300 ring samples give 0.30 − 0.04 = 0.26; the 0.04 offset
         * is clamped so fill never goes below 0.
         */
        return Patch(white, (inkCnt.toDouble() / insideCnt - 0.04).coerceAtLeast(0.0), inkMean)
    }

    /**
     * Linear interpolation between neighbouring sorted values at rank q×(n−1); an empty list gives
     * 0.
     */
    private fun pct(sorted: List<Double>, q: Double): Double {
        if (sorted.isEmpty()) return 0.0
        val rank = q * (sorted.size - 1)
        val lo = rank.toInt(); val frac = rank - lo
        return if (lo + 1 < sorted.size) sorted[lo] * (1 - frac) + sorted[lo + 1] * frac else sorted[lo]
    }
}
