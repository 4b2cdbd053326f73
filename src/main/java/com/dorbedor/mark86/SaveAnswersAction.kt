/*
 * Stores the draft answer and score of every item, then rescores all of the exam's records against
 * the saved sheet, reports how many changed and returns to the exam screen.
 */
package com.dorbedor.mark86

import android.widget.Spinner
import kotlin.jvm.internal.Ref

internal class SaveAnswersAction(private val ruleSp: Ref.ObjectRef<Spinner?>, private val items: List<SheetItem>, private val activity: MainActivity, private val exam: Exam, private val recsBefore: Int) :
    () -> Unit {
    override fun invoke() {
        // Spinner positions 0, 1 and 2 become all, half and each; with no spinner the rule is
        // null.
        val rule = ruleSp.element?.let { listOf("all", "half", "each")[it.selectedItemPosition] }
        repeat(items.size) { activity.db.setItemAnswer(exam, it, activity.ansDraft[it], activity.ansScores[it], if (items[it].type == "multi") rule else null) }
        // Re-reads the exam so the sheet reflects the answers just stored.
        val saved = activity.db.exam(exam.id) ?: exam
        val sheet = activity.db.sheetOf(saved)
        var changed = 0
        if (sheet != null) activity.db.recsOf(exam.id).forEach {
            val (s, f) = sheet.scoreOf(it.answers)
            val w = sheet.wrongNos(it.answers)
            // Every record is rewritten, but only those whose score, full mark or wrong list
            // differ are counted.
            if (s != it.score || f != it.full || w != it.wrong) changed++
            activity.db.setRecord(Record(exam.id, it.sid, it.answers, s, f, w, it.ts))
        }
        activity.toast(if (recsBefore > 0) "已保存：${activity.ansDraft.count { it.isNotEmpty() }}/${items.size} 题有答案；$recsBefore 条成绩已按新答案重算，$changed 条分数变了" else "已保存：${activity.ansDraft.count { it.isNotEmpty() }}/${items.size} 题有答案")
        activity.scr = MainActivity.Scr.EXAM
        activity.render()
    }
}
