/*
 * Asks before saving edited answers when the exam already has scanned records, since saving
 * rescores them; with no records it saves straight away.
 */
package com.dorbedor.mark86

import android.app.AlertDialog

internal class AnswersSaveConfirm(private val recsBefore: Int, private val activity: MainActivity, private val doSave: () -> Unit) : () -> Unit {
    override fun invoke() {
        // A zero count skips the dialog and calls doSave directly.
        if (recsBefore > 0) AlertDialog.Builder(activity).setTitle("这场考试已经扫了 $recsBefore 人")
            .setMessage("改了答案保存后，这 $recsBefore 条成绩会按新答案重算（分数、错题号、分析一起更新），照片和学号不动。要保存吗？")
            .setPositiveButton("保存并重算") { _, _ ->
                doSave()
            }.setNegativeButton("再改改", null).show() else doSave()
    }
}
