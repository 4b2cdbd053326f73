/*
 * Checks the grade report, its CSV export and per-student subjective-answer photos through
 * MainActivity, then Analysis functions directly. The fixture is a class of four students and an
 * exam of four single-choice questions worth 2.5 each, keyed A, B, C, D, for 10 in all. rec()
 * scores answers with the sheet's own scoreOf and wrongNos, so stored records match what scanning
 * would store. report() opens the exam screen and presses the report button.
 */
package com.dorbedor.mark86

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs 11, 12 and 13: the grade report, its CSV and subjective-answer photos; then Analysis's rules. */
@RunWith(RobolectricTestRunner::class)
class GradesTest {
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val k = a.db.addClass(2024, "3")!!.also { a.db.importRoster(it.id, "1001,张三\n1002,李四\n1003,王五\n1004,赵六") }
    private val e = a.db.addExam(k.id, "测验", ChoiceCard.layoutJson((1..4).map { SheetItem(it, "single", 4, 2.5, "ABCD"[it - 1].toString()) }, 2, "测验"))

    private fun rec(sid: String, vararg ans: String) {
        val sh = a.db.sheetOf(e)!!; val l = ans.toList()
        // scoreOf gives (score, full); it is called twice, once for each half of the pair.
        a.db.setRecord(Record(e.id, sid, l, sh.scoreOf(l).first, sh.scoreOf(l).second, sh.wrongNos(l), 1))
    }

    private fun report() { a.curExam = e; a.scr = MainActivity.Scr.EXAM; a.render(); Ui.click(a, "成绩报告") }

    @Test
    fun reportShowsOverviewRankingAndSheet() {
        // 1002 gets all four right for 10. 1001's D, A miss Q3 and Q4 for 5. 1003's C misses Q2
        // for 7.5. The average is 22.5/3 = 7.5.
        rec("1002", "A", "B", "C", "D"); rec("1001", "A", "B", "D", "A"); rec("1003", "A", "C", "C", "D")
        report()
        val s = Ui.screen(a)
        assertTrue(s.toString(), s.any { it.startsWith("【总评】3 人参考，平均 7.5/10 分") })
        // Ranking lines match "digit. … 分" and come in falling score order.
        val rank = s.filter { it.matches(Regex("\\d\\. .*分")) }
        assertEquals(listOf("1. 李四　10 分", "2. 王五　7.5 分", "3. 张三　5 分"), rank)
        // A roster student with no record is still listed, marked as not scanned.
        assertTrue("1004　赵六　未扫" in s)
        // Tapping a row opens a dialog with the score and wrong numbers, and a SheetReviewView
        // holding the answers and student number.
        Ui.click(a, "1001　张三")
        assertEquals("张三　5/10 分|错题 3 4", Ui.dialogText())
        val review = Ui.views(Ui.dialog()!!.window!!.decorView).filterIsInstance<SheetReviewView>().single()
        assertEquals(listOf("A", "B", "D", "A") to "1001", review.answers to review.sid)
    }

    @Test
    fun noRecordsOffersScanInstead() {
        // With no records, the report offers scanning instead, and the screen stays on the exam.
        report()
        assertTrue(Ui.dialogText(), "还没扫一张" in Ui.dialogText())
        assertEquals(MainActivity.Scr.EXAM, a.scr)
    }

    @Test
    fun csvHasEveryRosterStudent() {
        // 1002's X on Q4 earns 7.5, with only question 4 wrong.
        rec("1001", "A", "B", "D", "A"); rec("1002", "A", "B", "C", "X")
        // 1001's stored score is raised to 5.5, and the CSV shows 5.5 and 55.0, so the export uses
        // stored scores rather than rescoring.
        a.db.setRecord(a.db.recOf(e.id, "1001")!!.let { Record(e.id, it.sid, it.answers, 5.5, it.full, it.wrong, 1) })
        report(); Ui.click(a, "导出 CSV")
        // The dialog's message is the path of the exported file.
        val f = File(shadowOf(Ui.dialog()!!).message.toString())
        // Every roster student appears in order, and students not scanned get empty fields. The
        // rate is a percentage, and wrong numbers are separated by spaces.
        assertEquals(listOf("学号,姓名,得分,满分,得分率,错题号", "1001,张三,5.5,10,55.0,3 4", "1002,李四,7.5,10,75.0,4",
            "1003,王五,,,,", "1004,赵六,,,,"), f.readLines())
    }

    @Test
    fun subjectivePhotoIsCountedAndCleared() {
        rec("1001", "A", "B", "C", "D")
        report()
        // Child 1 of the student's row is the photo button.
        val photoRow = Ui.view(a.window.decorView, "1001　张三").parent as android.view.ViewGroup
        photoRow.getChildAt(1).performClick(); Ui.idle()
        // The neutral choice leads to an activity started for a result, which the test answers
        // with a file URI.
        Ui.press(BUTTON_NEUTRAL)
        val pic = File(a.cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pic))); Ui.idle()
        val saved = File(a.db.subjOf(e.id, "1001").single())
        assertEquals(a.db.subjDir(), saved.parentFile)
        // Three bytes in the saved file show the photo's content was copied into subjDir.
        assertEquals(3L, saved.length())
        assertEquals(1, a.db.subjCount(e.id))
        val s = Ui.screen(a)
        // Both the report's overview count and the student's row show the photo.
        assertTrue(s.toString(), s.any { "主观题拍了 1 人" in it } && s.any { it.startsWith("1001　张三") && "照片 1 张" in it })
        (Ui.view(a.window.decorView, "1001　张三").parent as android.view.ViewGroup).getChildAt(1).performClick(); Ui.idle()
        // A second press of the same button offers NEGATIVE, which removes the student's photos.
        Ui.press(BUTTON_NEGATIVE)
        assertEquals(0, a.db.subjCount(e.id))
    }

    // ---- Analysis ----

    private val sh = AnswerSheet.parse(ChoiceCard.layoutJson((1..2).map { SheetItem(it, "single", 4, 5.0, "A") }, 2))

    @Test
    fun flagsByCountRateAndDiscrimination() {
        // With 4 students the small-group flag wins over any rate. 0.95 is too easy and 0.30 too
        // hard. Discrimination 0.14 is low and 0.24 is weak, and 0.25 gets no flag.
        assertEquals("人数少", Analysis.flagOf(4, 0.5, 0.5))
        assertEquals("太容易", Analysis.flagOf(5, 0.95, 0.5))
        assertEquals("太难", Analysis.flagOf(5, 0.30, 0.5))
        assertEquals("区分低", Analysis.flagOf(5, 0.5, 0.14))
        assertEquals("区分偏弱", Analysis.flagOf(5, 0.5, 0.24))
        assertEquals("", Analysis.flagOf(5, 0.5, 0.25))
    }

    @Test
    fun bandsSplitByRate() {
        // sh has two questions worth 5, keyed A. AA scores 10/10, AB 5/10 and BB 0/10, so there is
        // one in 90-100 and two below 60. With a full mark of 0 passed, all three land in the last
        // band.
        val rows = listOf(listOf("A", "A"), listOf("A", "B"), listOf("B", "B"))
        assertEquals(listOf("90-100" to 1, "80-89" to 0, "70-79" to 0, "60-69" to 0, "60以下" to 2), Analysis.bands(10.0, rows, sh))
        assertEquals(3, Analysis.bands(0.0, rows, sh).last().second)
    }

    @Test
    fun kr20NeedsTwoQuestionsAndSpread() {
        // One question gives no KR-20, and neither do identical rows with no spread. One all-right
        // and one all-wrong student give exactly 1.0.
        val one = AnswerSheet.parse(ChoiceCard.layoutJson(listOf(SheetItem(1, "single", 4, 5.0, "A")), 2))
        assertNull(Analysis.total(one, listOf(listOf("A"), listOf("B"))).kr20)
        assertNull(Analysis.total(sh, listOf(listOf("A", "A"), listOf("A", "A"))).kr20)
        assertEquals(1.0, Analysis.total(sh, listOf(listOf("A", "A"), listOf("B", "B"))).kr20!!, 1e-9)
    }

    @Test
    fun overviewWithoutRecordsSaysSo() {
        // With no records there is a single fixed line; the lambda is given "" and does not change
        // it.
        assertEquals(listOf("还没扫到答题卡，扫一批之后这里会给出本次考试的结论。"), Analysis.overview(sh, emptyList()) { "" })
    }
}
