/*
 * Holds an answer-sheet layout and its objective-question key, built from a JSON template by
 * parse, and scores a student's read answers against that key. parse reads page size, registration
 * marks (reordered when there are exactly four), student-ID digit bubble centres, per-question
 * option bubble centres, scored items and bubble sizes into one immutable instance. scoreOf and
 * wrongNos walk objItems in order and pair the k-th objective item with the k-th string of the
 * answers list, so callers must pass answers in that same order. creditOf gives partial credit for
 * multi-answer items, while isRight accepts only an exact match.
 */
package com.dorbedor.mark86

import org.json.JSONObject

class AnswerSheet(
    val paperWidth: Int,
    val paperHeight: Int,
    val markers: List<DoubleArray>,
    val sidDigits: Int, val sidRule: String,
    val sidCols: List<DoubleArray>,
    val choiceQuestions: List<Map<String, DoubleArray>>,
    val items: List<SheetItem>,
    val name: String,
    val frameRect: DoubleArray? = null,
    val markerSize: Double = 0.0,
    val scale: Double = 1.0,
    val optW: Double = 46.0, val optH: Double = 32.0,
    val sidW: Double = 44.0, val sidH: Double = 28.0,
    val bubbleShape: String = "ellipse"
) {
    /**
     * Recomputed on every access, so index k in scoreOf and wrongNos counts only items whose isObj
     * is true.
     */
    val objItems get() = items.filter { it.isObj }
    /**
     * Falls back to the number of choice questions when items is empty; parse itself always fills
     * items from choice in that case.
     */
    val totalCount get() = if (items.isNotEmpty()) items.size else choiceQuestions.size

    /** 客观题得分（多选按档计 + 未作答不计）+满分 */
    fun scoreOf(answers: List<String>): Pair<Double, Double> {
        var got = 0.0; var full = 0.0
        objItems.forEachIndexed { k, it ->
            if (it.answers.isEmpty()) return@forEachIndexed      // 无标准答案→不计分
            full += it.score
            // An index past the end of answers counts as blank and earns 0, while the item's score
            // still adds to full.
            val pick = answers.getOrNull(k) ?: ""
            got += creditOf(pick, it)
        }
        return got to full
    }

    /**
     * 单题得分：
     *   非多选且标准答案为单个选项：完全相等=满分，其余 0
     *   其余：集合相等=满分；含错选=0；只选了标准答案的子集时按 multiRule 计分
     */
    fun creditOf(a: String, it: SheetItem): Double {
        // Blank, "-", "?" and "X" earn nothing before any comparison with the key.
        if (a.isEmpty() || a == "-" || a == "?"|| a == "X") return 0.0
        val std = it.answers
        if (std.isEmpty()) return 0.0
        // 非多选且单个标准答案：完全相等才判对
        if (it.type != "multi" && std.length == 1)
            return if (a == std) it.score else 0.0
        // Sorted sets ignore order and repeats, so pick "CA" equals key "AC".
        val got = a.toSortedSet(); val tgt = std.toSortedSet()
        if (got == tgt) return it.score                        // 多选全对（含单个多选）
        if (!tgt.containsAll(got)) return 0.0                  // 有错纳入 = 0
        // Example with key "ACD" and score 3: pick "AC" gives 2.0 under "each" (3*2/3) and 1.5
        // under "half"; pick "AB" already returned 0 above. "fixed" clamps multiFixed to between 0
        // and score minus 0.5, so score 2 with multiFixed 3 gives 1.5.
        return when (it.multiRule) {
            "each"  -> it.score * got.size / tgt.size          // 按对算（只选对的按比例给分，不选错项）
            "half"  -> it.score * 0.5
            "fixed" -> it.multiFixed.coerceIn(0.0, (it.score - 0.5).coerceAtLeast(0.0))
            else    -> 0.0                                     // "all"：半对也算错
        }
    }

    /** 错题题号（未作答或答错；无标准答案的题跳过） */
    fun wrongNos(answers: List<String>): List<Int> {
        val out = mutableListOf<Int>()
        objItems.forEachIndexed { k, it ->
            if (it.answers.isEmpty()) return@forEachIndexed      // 无标准答案→不进错题
            val pick = answers.getOrNull(k) ?: ""
            // Uses isRight, not creditOf, so a partly credited multi-answer pick still counts as
            // wrong.
            if (!isRight(pick, it)) out.add(it.no)
        }
        return out
    }

    /** 单题判对（含多选集合相等、单选精确） */
    fun isRight(a: String, it: SheetItem): Boolean {
        if (a.isEmpty() || a == "-" || a == "?"|| a == "X") return false
        val std = it.answers
        if (std.isEmpty()) return false
        // The length check makes a repeated letter such as "AAC" against key "AC" count as wrong,
        // although creditOf gives it full score.
        if (it.type == "multi" || std.length > 1) return a.length == std.length &&
            a.toSortedSet() == std.toSortedSet()
        return a == std
    }

    companion object {
        /** 读头；name 取 tpl_name */
        fun parse(json: String): AnswerSheet {
            val o = JSONObject(json)
            // width, height and markers are required reads that throw JSONException when absent;
            // the other sections use opt reads and defaults.
            val w = o.getInt("width"); val h = o.getInt("height")
            val ma = o.getJSONArray("markers")
            val markers = (0 until ma.length()).map {
                val a = ma.getJSONArray(it); doubleArrayOf(a.getDouble(0), a.getDouble(1))
            }
            val sid = o.optJSONObject("sid")
            val digits = sid?.optInt("digits", 2) ?: 2
            val rule = sid?.optString("rule", "leading_blank_as_zero") ?: "leading_blank_as_zero"
            val cols = mutableListOf<DoubleArray>()
            sid?.optJSONArray("cols")?.let { ca ->
                for (i in 0 until ca.length()) {
                    val bubs = ca.getJSONObject(i).getJSONObject("bubbles")
                    // Digits 0 to 9 are read in order per column and absent ones are skipped, so
                    // cols is flat; with all bubbles present, column i digit d sits at index
                    // i*10+d.
                    for (d in 0..9) bubs.optJSONArray(d.toString())?.let {
                        cols.add(doubleArrayOf(it.getDouble(0), it.getDouble(1)))
                    }
                }
            }
            val choice = mutableListOf<Map<String, DoubleArray>>()
            o.optJSONObject("choice")?.optJSONArray("questions")?.let { qa ->
                for (i in 0 until qa.length()) {
                    val opts = qa.getJSONObject(i).getJSONObject("options")
                    val m = HashMap<String, DoubleArray>()
                    // Each option key maps to its bubble centre; HashMap keeps no key order.
                    opts.keys().forEach { k ->
                        val p = opts.getJSONArray(k); m[k] = doubleArrayOf(p.getDouble(0), p.getDouble(1))
                    }
                    choice.add(m)
                }
            }
            val items = mutableListOf<SheetItem>()
            o.optJSONArray("items")?.let { ia ->
                for (i in 0 until ia.length()) {
                    val it = ia.getJSONObject(i)
                    val arr = it.optJSONArray("answers")
                    // Answer entries are concatenated, so ["A","C"] becomes "AC", which scoring
                    // compares letter by letter.
                    val ans = buildString {
                        arr?.let { a -> for (j in 0 until a.length()) append(a.getString(j)) }
                    }
                    val t0 = it.optString("type", "single")
                    // A judge item becomes a two-option single, so its one-letter key must match
                    // exactly.
                    val t = if (t0 == "judge") "single" else t0            // judge 判对当单选（全对满分，其余0）
                    items.add(SheetItem(it.optInt("no", i + 1), t,
                        if (t0 == "judge") 2 else it.optInt("options", 4),  // 判断恒 2 项
                        it.optDouble("score", 0.0), ans, it.optString("kp", ""),
                        it.optString("multiRule", "all"), it.optDouble("multiFixed", 0.0)))
                }
            }
            // With no items, each choice question becomes an unscored single with as many options
            // as bubbles; empty answers keep it out of scoring.
            if (items.isEmpty()) choice.forEachIndexed { k, m -> items.add(SheetItem(k + 1, "single", m.size, 0.0, "")) }
            val frame = o.optJSONObject("frame")?.optJSONArray("rect")
                ?.let { a -> doubleArrayOf(a.getDouble(0), a.getDouble(1), a.getDouble(2), a.getDouble(3)) }
            val msz = o.optDouble("marker_size", 0.0)
            // Default scale is width over 2480, so width 1240 gives 0.5.
            val scl = o.optDouble("scale", w / 2480.0)
            var oW = 46.0; var oH = 32.0; var sW = 44.0; var sH = 28.0; var bShape = "ellipse"
            o.optJSONObject("bubble")?.let { b ->
                b.optJSONArray("opt")?.let { a -> oW = a.getDouble(0); oH = a.getDouble(1) }
                b.optJSONArray("sid")?.let { a -> sW = a.getDouble(0); sH = a.getDouble(1) }
                bShape = b.optString("shape", "ellipse")
            }
            // 形状仍为 ellipse 时，改取第一道选择题的 shape（非空才用）
            if (bShape == "ellipse" && o.optJSONObject("choice") != null) {
                val qs = o.optJSONObject("choice")?.optJSONArray("questions")
                if (qs != null && qs.length() > 0) {
                    val s = qs.getJSONObject(0).optString("shape", "")
                    if (s.isNotEmpty()) bShape = s
                }
            }
            return AnswerSheet(w, h, normalizeOrder(markers), digits, rule, cols, choice, items,
                o.optString("tpl_name", ""), frame, msz, scl, oW, oH, sW, sH, bShape)
        }

        /**
         * 框标顺序归一：恰好 4 个框标时交换后两个，
         * 转成 [M0, M1, M3, M2] 的顺序。
         */
        private fun normalizeOrder(m: List<DoubleArray>): List<DoubleArray> {
            // Any count other than four is returned as given.
            if (m.size != 4) return m
            return listOf(m[0], m[1], m[3], m[2])
        }
    }
}
