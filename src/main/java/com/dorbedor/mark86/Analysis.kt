/*
 * Computes exam statistics from a matrix of objective-item answers, where each row is one student
 * and column j lines up with position j in sh.objItems. Only items with a non-empty answer key are
 * scored. Score totals use creditOf, which allows partial credit, while correct-rate,
 * discrimination and KR-20 use the all-or-nothing isRight. questionStats, total and kpStats each
 * recompute from the raw matrix and share no state. overview calls all three and turns their
 * results, plus the records' own scores, into labelled summary paragraphs.
 */
package com.dorbedor.mark86

import kotlin.math.sqrt

/** 考试级统计：基于客观题答案矩阵。*/
object Analysis {

    /**
     * passRate and excellentRate are percentages from 0 to 100. kr20 is null when reliability
     * cannot be computed.
     */
    data class Total(
        val n: Int, val full: Double, val mean: Double, val sd: Double,
        val max: Double, val min: Double, val passRate: Double, val excellentRate: Double,
        val kr20: Double?,
    )
    data class QStat(val no: Int, val type: String, val answer: String, val kp: String, val p: Double, val d: Double, val flag: String)
    /**
     * score is the full marks of the group's items. rate is a fraction of full × n. right counts
     * correct item-answers summed over every item and student.
     */
    data class Kp(val kp: String, val count: Int, val nos: List<Int>, val score: Double, val rate: Double, val right: Int, val n: Int)

    private fun scored(sh: AnswerSheet) = sh.objItems.filter { it.answers.isNotEmpty() }

    private fun isRight(sh: AnswerSheet, ans: String, item: SheetItem): Boolean = sh.isRight(ans, item)

    /** 逐题：得分率 + 区分度（前 27% 与后 27% 得分率差）。*/
    fun questionStats(sh: AnswerSheet, answers: List<List<String>>): List<QStat> {
        val items = sh.objItems
        // Keeps original positions rather than a compacted list, so j still indexes the matching
        // answer column in each row.
        val idx = items.indices.filter { items[it].answers.isNotEmpty() }
        val n = answers.size
        if (n == 0 || idx.isEmpty()) return emptyList()

        // A row shorter than the item list counts its missing answers as "".
        val totals = answers.map { row -> idx.sumOf { j -> sh.creditOf(row.getOrElse(j) { "" }, items[j]) } }
        // Group size example: n=30 gives 8.1, so 8 students. n=3 gives 0, which is raised to 1.
        // With very few students the top and bottom groups can overlap.
        val g = (0.27 * n).toInt().coerceAtLeast(1)
        // sortedByDescending is stable, so students with tied totals keep their original row
        // order.
        val order = answers.indices.sortedByDescending { totals[it] }
        val top = order.take(g)
        val bot = order.takeLast(g)

        return idx.map { j ->
            val item = items[j]
            val p = answers.count { isRight(sh, it.getOrElse(j) { "" }, item) }.toDouble() / n
            val ph = top.count { isRight(sh, answers[it].getOrElse(j) { "" }, item) }.toDouble() / top.size
            val pl = bot.count { isRight(sh, answers[it].getOrElse(j) { "" }, item) }.toDouble() / bot.size
            // Discrimination is ph − pl. For example, 90% right in the top group and 50% in the
            // bottom group gives d = 0.4.
            QStat(item.no, item.type, item.answers, item.kp, p, ph - pl, flagOf(n, p, ph - pl))
        }
    }

    fun total(sh: AnswerSheet, answers: List<List<String>>): Total {
        val items = sh.objItems
        val idx = items.indices.filter { items[it].answers.isNotEmpty() }
        val totals = answers.map { row -> idx.sumOf { j -> sh.creditOf(row.getOrElse(j) { "" }, items[j]) } }
        val full = idx.sumOf { items[it].score }
        val n = totals.size
        // Returning early avoids calling max() and min() on an empty list, which would throw.
        if (n == 0) return Total(0, full, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, null)
        val mean = totals.average()
        // Population standard deviation, dividing by n rather than n−1.
        val sd = sqrt(totals.sumOf { (it - mean) * (it - mean) } / n)
        // Example: with full = 50, a total of 30 gives 0.60 and counts as a pass.
        val pass = if (full > 0) totals.count { it / full >= 0.60 } * 100.0 / n else 0.0
        val exc = if (full > 0) totals.count { it / full >= 0.85 } * 100.0 / n else 0.0

        // KR-20 信度：按对/错 0/1 记分，要求客观题与人数都 ≥ 2。
        var kr: Double? = null
        if (idx.size >= 2 && n >= 2) {
            // Number of items each student got fully right, ignoring partial credit.
            val x = answers.map { row -> idx.count { j -> isRight(sh, row.getOrElse(j) { "" }, items[j]) } }
            val m = x.average()
            val varX = x.sumOf { (it - m) * (it - m) } / n
            // If every student has the same right-count, varX is 0. The division is skipped and kr
            // stays null.
            if (varX > 0) {
                val sumPQ = idx.sumOf { j -> val p = answers.count { isRight(sh, it.getOrElse(j) { "" }, items[j]) }.toDouble() / n; p * (1 - p) }
                val k = idx.size.toDouble()
                // Example: k = 10, sumPQ = 2 and varX = 5 give 10/9 × 0.6 ≈ 0.667. Negative values
                // are clamped up to 0.
                kr = (k / (k - 1) * (1 - sumPQ / varX)).coerceIn(0.0, 1.0)
            }
        }
        return Total(n, full, mean, sd, totals.max(), totals.min(), pass, exc, kr)
    }

    /** 按知识点汇总得分率。未标知识点记到“未标知识点”。*/
    fun kpStats(sh: AnswerSheet, answers: List<List<String>>): List<Kp> {
        val items = sh.objItems
        val idx = items.indices.filter { items[it].answers.isNotEmpty() }
        val n = answers.size
        if (n == 0 || idx.isEmpty()) return emptyList()
        // Insertion order keeps groups in first-appearance order. The stable sortedBy then
        // preserves that order between knowledge points with equal rates.
        val groups = LinkedHashMap<String, MutableList<Int>>()
        for (j in idx) {
            val k = items[j].kp.trim().ifEmpty { "未标知识点" }
            groups.getOrPut(k) { mutableListOf() }.add(j)
        }
        return groups.map { (k, qs) ->
            val full = qs.sumOf { items[it].score }
            val right = qs.sumOf { j -> answers.count { r -> isRight(sh, r.getOrElse(j) { "" }, items[j]) } }
            // 与总分同一计分口径（可部分计分）。
            val credit = qs.sumOf { j -> answers.sumOf { r -> sh.creditOf(r.getOrElse(j) { "" }, items[j]) } }
            // Example: 3 items worth 6 marks, 10 students and 42 credit give a rate of 42 / 60 =
            // 0.70.
            val rate = if (full > 0 && n > 0) credit / (full * n) else 0.0
            Kp(k, qs.size, qs.map { items[it].no }, full, rate, right, n)
        }.sortedBy { it.rate }
    }

    /** 等第分布：90-100 / 80-89 / 70-79 / 60-69 / 60以下。*/
    fun bands(full: Double, answers: List<List<String>>, sh: AnswerSheet): List<Pair<String, Int>> {
        val labels = listOf("90-100", "80-89", "70-79", "60-69", "60以下")
        val count = IntArray(labels.size)
        val idx = sh.objItems.indices.filter { sh.objItems[it].answers.isNotEmpty() }
        for (row in answers) {
            val s = idx.sumOf { j -> sh.creditOf(row.getOrElse(j) { "" }, sh.objItems[j]) }
            val rate = if (full > 0) s / full * 100 else 0.0
            // A full of 0 gives a rate of 0, so every student lands in the last band.
            val i = when { rate >= 90 -> 0; rate >= 80 -> 1; rate >= 70 -> 2; rate >= 60 -> 3; else -> 4 }
            count[i]++
        }
        return labels.indices.map { labels[it] to count[it] }
    }

    /**
     * rate is a fraction from 0 to 1, not a percentage.
     */
    fun levelOf(rate: Double) = when { rate >= 0.85 -> "优秀"; rate >= 0.75 -> "良好"; rate >= 0.65 -> "中等"; rate >= 0.5 -> "偏低"; else -> "薄弱" }

    private fun spreadOf(sdRate: Double) = when { sdRate < 0.10 -> "班内差异小"; sdRate < 0.18 -> "班内差异中等"; else -> "班内差异大" }

    /** 卷面标记：人数少/太容易/太难/区分低/区分偏弱，空串即正常。*/
    fun flagOf(n: Int, p: Double, d: Double): String {
        if (n < 5) return "人数少"
        if (p >= 0.95) return "太容易"
        if (p <= 0.30) return "太难"
        if (d < 0.15) return "区分低"
        if (d < 0.25) return "区分偏弱"
        return ""
    }

    /** 题号简写：>limit 题只列前 limit 个。*/
    private fun nos(rows: List<QStat>, limit: Int = 6): String =
        if (rows.size > limit) "第" + rows.take(limit).joinToString("、") { it.no.toString() } + " 等 ${rows.size} 题"
        else "第" + rows.joinToString("、") { it.no.toString() } + " 题"

    /** 总览：按“总评-卷面-知识点-学生-建议”分段输出的结论文案。 */
    fun overview(sh: AnswerSheet, recs: List<Record>, nameOf: (String) -> String): List<String> {
        if (recs.isEmpty()) return listOf("还没扫到答题卡，扫一批之后这里会给出本次考试的结论。")
        val answers = recs.map { it.answers }
        val t = total(sh, answers)
        val qs = questionStats(sh, answers)
        val kps = kpStats(sh, answers)
        val avgRate = if (t.full > 0) t.mean / t.full else 0.0
        val sdRate = if (t.full > 0) t.sd / t.full else 0.0

        val out = ArrayList<String>()

        // ① 总评：人数、平均分、及格/优秀率、离散程度与信度。
        val kr = t.kr20?.let { String.format("%.2f", it) } ?: "—"
        // A whole-number full prints without decimals. Example: 100.0 prints as "100" and 52.5
        // prints as "52.5".
        val fullS = if (t.full == t.full.toLong().toDouble()) t.full.toLong().toString() else String.format("%.1f", t.full)
        out += String.format(
            "【总评】%d 人参考，平均 %.1f/%s 分（得分率 %.0f%%，%s）；及格率 %.0f%%、优秀率 %.0f%%；标准差 %.1f（%s）；信度 KR-20 %s。",
            t.n, t.mean, fullS, avgRate * 100, levelOf(avgRate), t.passRate, t.excellentRate,
            t.sd, spreadOf(sdRate), kr)

        // ② 卷面：偏难、偏易与区分度不足的题。
        val hard = qs.filter { it.flag == "太难" }
        val easy = qs.filter { it.flag == "太容易" }
        val bad = qs.filter { it.flag == "区分低" || it.flag == "区分偏弱" }
        val paper = ArrayList<String>()
        if (hard.isNotEmpty()) paper += "偏难 ${hard.size} 道（${nos(hard)}）"
        if (easy.isNotEmpty()) paper += "偏易 ${easy.size} 道（${nos(easy)}）"
        if (bad.isNotEmpty()) paper += "区分度不足 ${bad.size} 道（${nos(bad)}）"
        out += "【卷面】" + (if (paper.isEmpty()) "难度与区分度都在正常范围，卷子出得比较稳。"
        else paper.joinToString("；") + "。")

        // ③ 知识点：得分率最低的知识点。
        val known = kps.filter { it.kp != "未标知识点" }
        if (known.isNotEmpty()) {
            val weakest = known.first()
            val weak = when {
                weakest.rate < 0.60 -> known.take(2)
                // "Relatively weak" means more than 5 percentage points below the class average
                // rate.
                weakest.rate < avgRate - 0.05 -> known.filter { it.rate < avgRate - 0.05 }.take(2)
                    .ifEmpty { known.take(1) }
                else -> emptyList()
            }
            val weakS = weak.joinToString("、") { String.format("%s（%.0f%%）", it.kp, it.rate * 100) }
            out += when {
                weakest.rate < 0.60 -> "【知识点】最薄弱：" + weakS + "。建议先回炉讲评，再回头做同类题。"
                weakest.rate < avgRate - 0.05 -> "【知识点】相对薄弱：" + weakS + "，其余知识点掌握得比较稳。"
                else -> String.format("【知识点】各知识点得分率都在 %.0f%% 以上，这次没有明显短板。", weakest.rate * 100)
            }
        } else {
            out += "【知识点】还没给题挂知识点。到考试菜单「知识点标签」按题填上课次，这里就能看出哪一课最差。"
        }

        // ④ 学生：最高、最低分与得分率 55%–65% 的临界生。
        val byScore = recs.sortedByDescending { it.score }
        val top = byScore.first(); val low = byScore.last()
        // The full > 0 guard keeps the ratio from dividing by zero.
        val borderline = byScore.filter { it.full > 0 && it.score / it.full >= 0.55 && it.score / it.full < 0.65 }
        val stu = String.format("【学生】最高 %s %.1f 分，最低 %s %.1f 分", nameOf(top.sid).ifBlank { top.sid }, top.score,
            nameOf(low.sid).ifBlank { low.sid }, low.score)
        out += (if (borderline.isNotEmpty())
            "$stu；临界生 ${borderline.size} 人：${borderline.take(6).joinToString("、") { "${nameOf(it.sid).ifBlank { it.sid }}（${String.format("%.0f",it.score*100/it.full)}%）" }}"
        else stu) + "。"

        // ⑤ 建议：根据上面的结论给出的具体动作。
        val acts = ArrayList<String>()
        if (hard.isNotEmpty()) acts += "偏难的题先问一句「是没讲过，还是题干绕」，全班 P 很低且 D 也低的多半是题目本身的问题"
        if (bad.isNotEmpty()) acts += "区分度低的题高低分组几乎同时做对/做错，参考价值有限，下次可换题"
        if (borderline.isNotEmpty()) acts += "临界生（55–65%）单独面批一次，最容易提分"
        // Reuses the formatted kr string so the advice shows the same two-decimal value as the
        // summary.
        if (t.kr20 != null && t.kr20 < 0.60) acts += "信度偏低（$kr），题量少或题型太单一，别拿这一次下太死的结论"
        if (acts.isNotEmpty()) out += "【建议】" + acts.joinToString("；") + "。"
        return out
    }
}
