/*
 * Tests the new-exam form, the answer-sheet image, the printed card's geometry, and renaming,
 * copying and deleting exams, using native graphics so bitmaps have real pixels. row() treats a
 * label's parent as the form row, and field() takes that row's only EditText. exam() writes a
 * four-question exam into a.db, and openExam() jumps to its screen by setting curExam and scr and
 * then rendering.
 */
package com.dorbedor.mark86

import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Jobs 4, 5 (file) and 6: the new-exam form, the answer-sheet file, rename / copy / delete. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExamsTest {
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val k = a.db.addClass(2024, "3")!!
    private fun screen() = Ui.screen(a)
    /**
     * Assumes each label sits in the same parent as its row's buttons and field.
     */
    private fun row(label: String) = Ui.view(a.window.decorView, label).parent as ViewGroup
    private fun field(label: String) = Ui.views(row(label)).filterIsInstance<EditText>().single()

    /**
     * render() first so the class created when the field was set up is listed.
     */
    private fun openForm() { a.render(); Ui.click(a, "2024级(3)班"); Ui.click(a, "新建考试") }

    /**
     * Four single-choice questions, 4 options each, 1 point each, key A.
     */
    private fun exam(name: String, classId: Long = k.id) =
        a.db.addExam(classId, name, ChoiceCard.layoutJson((1..4).map { SheetItem(it, "single", 4, 1.0, "A") }, 2, name))

    private fun openExam(e: Exam) { a.curExam = e; a.scr = MainActivity.Scr.EXAM; a.render() }

    @Test
    fun formMakesExamWithChosenSheet() {
        openForm()
        field("题数").setText("12")
        row("每题选项").getChildAt(3).performClick()          // + : 4 -> 5
        field("学号位数").setText("3")
        field("每题分值").setText("2.5")
        // Ticking the form's only checkbox makes every question "multi", as asserted below.
        Ui.views(a.window.decorView).filterIsInstance<CheckBox>().single().isChecked = true
        Ui.click(a, "生成答题卡")
        assertTrue(screen().toString(), "2024级(3)班 · 测验" in screen())
        val sh = a.db.sheetOf(a.db.examsOf(k.id).single())!!
        assertEquals(12, sh.totalCount)
        assertEquals(3, sh.sidDigits)
        assertTrue(sh.items.all { it.options == 5 && it.score == 2.5 && it.type == "multi" })
        // Index 11 is the twelfth question; the card lays out five option positions for it.
        assertEquals(5, sh.choiceQuestions[11].size)
    }

    @Test
    fun countRowsStayInBoundsAndScoreRowClamps() {
        openForm()
        // "1" followed by the minus button stays at 1. The summary's full mark of 2 means the
        // default is 2 points a question.
        field("题数").setText("1"); row("题数").getChildAt(1).performClick()
        assertTrue(screen().toString(), "共 1 题，满分 2" in screen())
        // 250 is clamped to 100 questions: 100 × 2 = 200.
        field("题数").setText("250")
        assertTrue("共 100 题，满分 200" in screen())
        // The plus button at 100 does nothing.
        row("题数").getChildAt(3).performClick()
        assertTrue("共 100 题，满分 200" in screen())
        val score = field("每题分值")
        // Clamping happens when focus is lost: 500 becomes 100 and a toast explains.
        score.setText("500"); score.onFocusChangeListener.onFocusChange(score, false)
        assertEquals("100", score.text.toString())
        assertEquals("分值在 0.5~100 之间，已改成 100", Ui.toast())
        // A non-number puts back the last valid value, 100, and the summary becomes 100 × 100 =
        // 10000.
        score.setText("abc"); score.onFocusChangeListener.onFocusChange(score, false)
        assertEquals("100", score.text.toString())
        assertTrue("共 100 题，满分 10000" in screen())
    }

    @Test
    fun answerSheetFileIsThePrintedCard() {
        val e = exam("期中")
        openExam(e); Ui.click(a, "生成答题卡文件")
        // The expected message contains the PDF-failure text, and its first line carries the PNG
        // path after a prefix.
        val msg = shadowOf(Ui.dialog()!!).message.toString()
        assertTrue(msg, "PDF 没生成" in msg)
        val png = File(msg.lines()[0].removePrefix("图片："))
        // The image goes to the app's external files directory.
        assertEquals(a.getExternalFilesDir(null), png.parentFile)
        val bm = BitmapFactory.decodeFile(png.path)
        val g = ChoiceCard.geom(a.db.sheetOf(e)!!.items, 2)
        // The image size equals the width and height from ChoiceCard.geom for the same items.
        assertEquals(g.w to g.h, bm.width to bm.height)
        // Marker centres come from the layout text saved with the exam, not from geom.
        val marks = AnswerSheet.parse(e.layoutText).markers
        // Every marker but the first must be dark (red channel below 60) at its centre.
        for (m in marks.drop(1)) assertTrue(Color.red(bm.getPixel(m[0].toInt(), m[1].toInt())) < 60)
        // the top-left marker carries a white cross: white at its centre, black at its corners
        assertTrue(Color.red(bm.getPixel(marks[0][0].toInt(), marks[0][1].toInt())) > 200)
        assertTrue(Color.red(bm.getPixel(marks[0][0].toInt() + 15, marks[0][1].toInt() + 15)) < 60)
    }

    /** Boxes drawn for options stay off the markers, the next column's numbers and the student-number block. */
    private fun assertBoxesClear(g: ChoiceGeom) {
        // Each option box is taken as 56×30 around its centre, 4 pixels per side larger than the
        // 52×26 fill ScanTest draws.
        val boxes = g.qs.flatMap { q -> q.opts.map { RectF((it.cx - 28).toFloat(), (it.cy - 15).toFloat(), (it.cx + 28).toFloat(), (it.cy + 15).toFloat()) } }
        // Markers are 46×46 squares around their centres.
        val marks = g.markers.map { RectF((it[0] - 23).toFloat(), (it[1] - 23).toFloat(), (it[0] + 23).toFloat(), (it[1] + 23).toFloat()) }
        // A question number is taken to span 30 px right of gx and from 10 above to 16 below gy.
        val numbers = g.qs.map { RectF(it.gx.toFloat(), (it.gy - 10).toFloat(), (it.gx + 30).toFloat(), (it.gy + 16).toFloat()) }
        // The student-number block runs from 14 left of its first column to 17 right of its last,
        // and 345 px down from 4 above top. Without a block, listOfNotNull leaves the list empty.
        val sid = listOfNotNull(g.sid?.let { RectF((it.sx0 - 14).toFloat(), (it.top - 4).toFloat(), (it.cxs.last() + 17).toFloat(), (it.top + 341).toFloat()) })
        // Any overlap fails, and the message names both rectangles.
        for (b in boxes) for (o in marks + numbers + sid) assertFalse("$b / $o", RectF.intersects(b, o))
    }

    @Test
    fun sheetBoxesStayClearWithFiveOptionsOrNoStudentNumber() {
        // Ten questions with 0 student-number digits, then twelve questions with five options and
        // 2 digits.
        assertBoxesClear(ChoiceCard.geom((1..10).map { SheetItem(it, "single", 4, 1.0, "A") }, 0))
        assertBoxesClear(ChoiceCard.geom((1..12).map { SheetItem(it, "single", 5, 1.0, "A") }, 2))
    }

    @Test
    fun renameCopyAndDelete() {
        // The other class also has an exam named 期末, which the rename below may reuse, because
        // name clashes are checked only within the class.
        val other = a.db.addClass(2024, "4")!!
        exam("期末", other.id)
        val e = exam("期中"); val keep = exam("月考")
        // e and keep both get a record and a photo, so the delete can be shown to remove only e's.
        a.db.setRecord(Record(e.id, "1", listOf("A"), 1.0, 4.0, listOf(2, 3, 4), 1))
        a.db.setRecord(Record(keep.id, "1", listOf("A"), 1.0, 4.0, listOf(2, 3, 4), 1))
        a.db.addSubj(e.id, "1", "/x.jpg"); a.db.addSubj(keep.id, "1", "/y.jpg")
        openExam(e)
        // 月考 already exists in this class, so the rename is refused.
        Ui.click(a, "改名"); Ui.type(Ui.dialog()!!.window!!.decorView, "考试名", "月考"); Ui.press(BUTTON_POSITIVE)
        assertEquals("名字没变、是空的，或本班已有同名考试", Ui.toast())
        Ui.click(a, "改名"); Ui.type(Ui.dialog()!!.window!!.decorView, "考试名", "期末"); Ui.press(BUTTON_POSITIVE)
        assertTrue(screen().toString(), "2024级(3)班 · 期末" in screen())
        // The result key under the old name is listed in deletedResults; the key is year|padded
        // class|exam name.
        assertTrue("2024|03|期中" in a.db.deletedResults)

        Ui.click(a, "复制到班级")
        // The copy dialog lists every class, and item 1 is class 4.
        assertEquals(listOf("2024级(3)班", "2024级(4)班"), shadowOf(Ui.dialog()!!).items.map { it.toString() })
        shadowOf(Ui.dialog()!!).clickOnItem(1); Ui.idle()
        // Class 4 already has 期末, so the copy gets the suffix 2 and keeps an identical layout.
        val copy = a.db.examsOf(other.id).last()
        assertEquals("期末2", copy.name)
        assertEquals(e.layoutText, copy.layoutText)

        Ui.click(a, "删除考试"); Ui.press(BUTTON_POSITIVE)
        assertEquals(listOf("月考"), a.db.examsOf(k.id).map { it.name })
        // Only keep's record survives; photo keys are examId|sid.
        assertEquals(listOf(keep.id), a.db.records.map { it.examId })
        assertEquals(listOf("${keep.id}|1"), a.db.subj.keys.toList())
        // The key is now under the renamed name, 期末.
        assertTrue("2024|03|期末" in a.db.deletedResults)
        // After the delete, the class screen is shown.
        assertTrue(screen().toString(), "2024级(3)班" in screen())
    }
}
