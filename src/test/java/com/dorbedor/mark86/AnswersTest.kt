/*
 * Drives MainActivity under Robolectric to check the answer-key editor and knowledge-point tags on
 * an exam screen. Each test gets a new activity and class. open() writes a three-question exam and
 * any scanned records straight into a.db, then renders the exam screen without navigating to it.
 * Tests fill EditText fields found by their hint, click buttons by their label, and read back Db
 * records, dialog text and toasts. Together they check that saving a key rescores the records
 * already stored.
 */
package com.dorbedor.mark86

import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 7 and 8: the answer key (with rescoring) and knowledge-point tags. */
@RunWith(RobolectricTestRunner::class)
class AnswersTest {
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The `!!` relies on addClass returning a class for year 2024, number "3"; ClassesTest shows
     * it returns null on bad or duplicate input.
     */
    private val k = a.db.addClass(2024, "3")!!

    /**
     * type and key apply to every question. The i-th list in recs becomes the answers of student
     * "i+1". Each record starts at score 0, so a later rescore is visible.
     */
    private fun open(type: String, key: String = "", vararg recs: List<String>): Exam {
        // The exam has three questions with 4 options at 3.0 points each, so full marks are 9.0.
        val e = a.db.addExam(k.id, "测验", ChoiceCard.layoutJson((1..3).map { SheetItem(it, type, 4, 3.0, key) }, 2, "测验"))
        recs.forEachIndexed { i, ans -> a.db.setRecord(Record(e.id, "${i + 1}", ans, 0.0, 0.0, emptyList(), 1)) }
        // Setting curExam and scr and then calling render() jumps straight to the exam screen.
        a.curExam = e; a.scr = MainActivity.Scr.EXAM; a.render()
        return e
    }

    /**
     * Fields that share a hint come back in view order, so index 0 is question 1's field, index 1
     * is question 2's, and so on.
     */
    private fun fields(hint: String) = Ui.views(a.window.decorView).filterIsInstance<EditText>().filter { it.hint == hint }

    @Test
    fun savingKeyRescoresRecords() {
        // There is one student, "1", who answered A, B, C; the stored score is 0.
        val e = open("single", "", listOf("A", "B", "C"))
        Ui.click(a, "答案")
        // The student's A, B, C is checked against the key a, B, d. Q1 counts as right even though
        // the key is lowercase, Q2 is right and Q3 is wrong, which gives the 6.0/9.0 and wrong
        // list [3] checked below.
        fields("答案").zip(listOf("a", "B", "d")).forEach { (f, v) -> f.setText(v) }
        Ui.click(a, "保存答案")
        // A confirmation appears only because a record already exists; its text names the one
        // student already scanned.
        assertTrue(Ui.dialogText(), "这场考试已经扫了 1 人" in Ui.dialogText())
        // Confirming is what triggers the rescore; the record is rewritten only after this press.
        Ui.press(BUTTON_POSITIVE)
        val r = a.db.recOf(e.id, "1")!!
        assertEquals(6.0 to 9.0, r.score to r.full)
        assertEquals(listOf(3), r.wrong)
        // One record was rescored, and its score changed from 0 to 6, so "1 changed".
        assertEquals("已保存：3/3 题有答案；1 条成绩已按新答案重算，1 条分数变了", Ui.toast())
        assertEquals(MainActivity.Scr.EXAM, a.scr)
    }

    @Test
    fun saveWithoutRecordsAsksNothing() {
        val e = open("single")
        // Resetting the dialog shadow means the assertNull below sees only dialogs opened by the
        // save.
        Ui.click(a, "答案"); ShadowAlertDialog.reset()
        // Only question 1 gets a key and a score of 5, so the toast reports 1 of 3 answered.
        fields("答案")[0].setText("C"); fields("分")[0].setText("5")
        Ui.click(a, "保存答案")
        assertNull(Ui.dialog())
        assertEquals("已保存：1/3 题有答案", Ui.toast())
        // The saved layout, read back through the exam, holds question 1's new key and score.
        assertEquals("C" to 5.0, a.db.sheetOf(a.db.exam(e.id)!!)!!.items[0].let { it.answers to it.score })
    }

    @Test
    fun multiRuleGivesPartialPickItsShare() {
        // Student "1" answered AC, ACD and AB on questions 1 to 3, against the key ACD on each.
        val e = open("multi", "ACD", listOf("AC", "ACD", "AB"))
        // The expected totals imply the following. Every rule gives the full 3 for ACD and 0 for
        // AB, which contains a wrong pick. AC earns 0 under rule 0, half (1.5) under rule 1, and
        // its 2/3 share (2.0) under rule 2. That gives 3.0, 4.5 and 5.0.
        for ((pos, want) in listOf(0 to 3.0, 1 to 4.5, 2 to 5.0)) {
            Ui.click(a, "答案")
            // single() fails unless the dialog has exactly one Spinner, the scoring-rule picker.
            Ui.views(a.window.decorView).filterIsInstance<Spinner>().single().setSelection(pos)
            // The stored record makes save ask for confirmation, and POSITIVE lets the rescore
            // run.
            Ui.click(a, "保存答案"); Ui.press(BUTTON_POSITIVE)
            assertEquals("rule $pos", want, a.db.recOf(e.id, "1")!!.score, 1e-9)   // AC, ACD, AB against ACD
        }
    }

    @Test
    fun tagShowsUpInKnowledgePointStats() {
        // The key is A on every question and the one student answered A, B, A, so only question 2
        // is wrong.
        val e = open("single", "A", listOf("A", "B", "A"))
        Ui.click(a, "知识点标签")
        // Index 1 is question 2's tag field.
        fields("知识点")[1].setText("分数加减")
        Ui.click(a, "保存")
        val sh = a.db.sheetOf(a.db.exam(e.id)!!)!!
        // kpStats is fed the sheet and the same answer row directly, so the figures do not depend
        // on the stored record.
        val kp = Analysis.kpStats(sh, listOf(listOf("A", "B", "A"))).first { it.kp == "分数加减" }
        // The tag covers only question 2, which everyone got wrong, so its rate is exactly 0.
        assertEquals(listOf(2), kp.nos)
        assertEquals(0.0, kp.rate, 0.0)
    }
}
