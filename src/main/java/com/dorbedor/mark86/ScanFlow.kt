/*
 * Decides what happens to each recognised answer sheet before it is graded. For camera frames,
 * scan builds a signature from the student number and answers and passes only the second
 * consecutive identical frame to decide. scanPhoto skips that check. decide returns ASK when the
 * student number is missing or not on the class roster, DUP when this exam already has a record
 * for it, and otherwise calls commit. commit saves a Record, clears the vote state and sets
 * lockUntil, so scan keeps returning NONE until the lock expires.
 */
package com.dorbedor.mark86

/**
 * 扫描判定流程：必须连续两帧认到同一个框才放行。
 */
class ScanFlow(val db: Db, val exam: Exam, val sheet: AnswerSheet) {

    enum class Mode { NONE, FOUND, ASK, DUP, LOCKED }

    class Out(
        val mode: Mode,
        val msg: String = "",
        val sid: String = "",
        val name: String = "",
        val score: Double = 0.0,
        val full: Double = 0.0,
        val wrong: List<Int> = emptyList(),
        val answers: List<String> = emptyList(),
        val quad: List<DoubleArray>? = null
    )

    /**
     * The lock is in the same time units as the now values passed in; commit sets it to now +
     * 2500.
     */
    private var lockUntil: Long = 0
    private var lastSig: String = ""
    private var votes: Int = 0

    fun locked(now: Long): Boolean = now < lockUntil

    fun reset() { lastSig = ""; votes = 0 }

    /** 认出一张框 -> 走判定。需要连续两帧认到同一张才往下走。 */
    fun scan(r: OmrResult, now: Long): Out {
        if (now < lockUntil) return Out(Mode.NONE, "刚扫完一张，换下一张", quad = r.quad)
        // Clearing the votes here means an empty frame breaks the streak, so two matching frames
        // are needed again afterwards.
        if (r.answers.isEmpty()) {
            reset()
            val note = if (r.notes.isNotEmpty()) r.notes[0] else "没看到答题卡的框"
            return Out(Mode.NONE, note, quad = r.quad)
        }
        val sig = r.studentNo + "|" + r.answers.joinToString("")
        // For example, a first frame with signature "12|AB" gets votes 1 and returns FOUND. A
        // second frame with "12|AB" reaches 2 and goes to decide, while any different signature
        // starts again at 1.
        votes = if (sig == lastSig) votes + 1 else 1
        lastSig = sig
        if (votes < 2) return Out(Mode.FOUND, "认到框了，再稳一下", quad = r.quad)
        // 连续两帧一致，执行判定
        return decide(r, now)
    }

    /** 单张照片，跳过“连续两帧”确认，直接走判定/记录。 */
    fun scanPhoto(r: OmrResult, now: Long): Out {
        // Clearing the lock lets a photo be graded immediately, even right after a commit.
        lockUntil = 0
        if (r.answers.isEmpty()) {
            reset()
            val note = if (r.notes.isNotEmpty()) r.notes[0] else "这张图里没认出答题卡"
            return Out(Mode.NONE, note, quad = r.quad)
        }
        lastSig = r.studentNo + "|" + r.answers.joinToString("")
        votes = 2
        return decide(r, now)
    }

    private fun decide(r: OmrResult, now: Long): Out {
        val sidStr = r.studentNo
        // 学号全是 0（或位数不够）→ 让老师点选本人
        val missing = sidStr.length < sheet.sidDigits || sidStr.all { it == '0' }
        if (missing) return Out(
            Mode.ASK, msg = "学号没涂出来，请点选本人",
            sid = "", score = scoreOf(r).first, full = scoreOf(r).second,
            answers = r.answers, quad = r.quad
        )
        // 学号不在这个班的名单里 → 也让老师点选
        val name = db.nameOf(exam.classId, sidStr)
        if (name == null) return Out(
            Mode.ASK, msg = "学号 $sidStr 不在这个班名单里，请点选本人",
            sid = sidStr, score = scoreOf(r).first, full = scoreOf(r).second,
            answers = r.answers, quad = r.quad
        )
        // The duplicate check runs only after the roster lookup succeeds, and DUP returns without
        // writing anything.
        if (db.hasRecord(exam.id, sidStr)) return Out(
            Mode.DUP, msg = "学号 $sidStr（$name）这场已经录过",
            sid = sidStr, name = name, score = scoreOf(r).first, full = scoreOf(r).second,
            answers = r.answers, quad = r.quad
        )
        return commit(r, sidStr, name, now)
    }

    /** 确认并保存记录。sid 可以是手动校正后的学号。 */
    fun commit(r: OmrResult, sid: String, name: String, now: Long): Out {
        val (score, full) = scoreOf(r)
        val wrong = sheet.wrongNos(r.answers)
        val rec = Record(exam.id, sid, r.answers, score, full, wrong, now)
        db.setRecord(rec)
        lockUntil = now + 2500            // 显示停顿，防重复
        reset()
        return Out(Mode.LOCKED, msg = "✓ 已给分", sid = sid, name = name,
            score = score, full = full, wrong = wrong, answers = r.answers, quad = r.quad)
    }

    private fun scoreOf(r: OmrResult): Pair<Double, Double> =
        sheet.scoreOf(if (r.answers.isEmpty()) emptyList() else r.answers)
}
