/*
 * With no scanned records, offers to start scanning this exam instead of showing an empty report;
 * otherwise it opens the grade report.
 */
package com.dorbedor.mark86

import android.app.AlertDialog

internal class ExamDetailAction(private val recs: List<Record>, private val activity: MainActivity, private val exam: Exam) : () -> Unit {
    override fun invoke() {
        if (recs.isEmpty()) AlertDialog.Builder(activity).setTitle("还没扫一张").setMessage("这场考试还没扫任何答卷，报告里会是一片空白。先扫一张，平均分、得分率、逐题对错就都有了。")
            .setPositiveButton("去扫卷") { _, _ ->
                activity.curExam = exam
                // curExam is assigned first, so the scan starts with this exam already current.
                activity.scan(exam)
            }.setNegativeButton("先不扫", null).show() else activity.showGrades(exam)
    }
}
