/*
 * Checks class management in two halves. The first half runs MainActivity tests on the home and
 * roster screens, typing into fields found by hint and reading the visible texts. The second half
 * runs tests against a Db over a fresh temporary directory: class-number normalising, roster
 * import parsing, and persistence across a reload. Each instance builds both the activity and the
 * directory Db, though each test uses only one of them.
 */
package com.dorbedor.mark86

import android.content.DialogInterface.BUTTON_POSITIVE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files

/** Jobs 2 and 3: classes on the home screen, a class's roster; then the Db rules under them. */
@RunWith(RobolectricTestRunner::class)
class ClassesTest {
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Returns the texts on the current screen as a collection, so tests can use `in`, indexOf and
     * any on it.
     */
    private fun screen() = Ui.screen(a)

    @Test
    fun addRenameDeleteClass() {
        // Creates class 3 of 2024; its home row shows the label and a count of 0 students.
        Ui.type(a, "级（入学年份）", "2024"); Ui.type(a, "班号 1~99", "3"); Ui.click(a, "建班")
        assertTrue(screen().toString(), "2024级(3)班 · 0 人" in screen())
        // "03" normalises to the same number as "3", so the duplicate is refused with a toast.
        Ui.type(a, "级（入学年份）", "2024"); Ui.type(a, "班号 1~99", "03"); Ui.click(a, "建班")
        assertEquals("级别或班号不对，或这个班已经有了", Ui.toast())
        // With a single class, the one edit button belongs to it. The dialog's number field is
        // found by its hint.
        Ui.click(a, "改")
        Ui.type(Ui.dialog()!!.window!!.decorView, "班号", "5"); Ui.press(BUTTON_POSITIVE)
        assertTrue(screen().toString(), "2024级(5)班 · 0 人" in screen())
        // Deleting needs the confirm press; after that, no class and no home row remain.
        Ui.click(a, "删"); Ui.press(BUTTON_POSITIVE)
        assertTrue(a.db.classes.isEmpty())
        assertFalse(screen().any { it.startsWith("2024级") })
    }

    @Test
    fun rosterImportAddRenameRemove() {
        // The class is added directly, and render() makes it appear before the click.
        a.db.addClass(2024, "3"); a.render()
        Ui.click(a, "2024级(3)班")
        // The two lines are given out of order and the second uses a full-width comma. The
        // assertions check that both are read and listed by student number.
        Ui.type(a, "粘贴名单：每行「学号,姓名」", "1002,李四\n1001，张三"); Ui.click(a, "导入名单")
        assertEquals("导入 2 人", Ui.toast())
        val s = screen()
        // The indexOf check in 0 until … asserts that 1001 is present and comes before 1002; the
        // separator is a full-width space.
        assertTrue(s.toString(), s.indexOf("1001　张三") in 0 until s.indexOf("1002　李四"))
        // A student number already on the roster is refused.
        Ui.type(a, "学号", "1001"); Ui.type(a, "姓名", "王五"); Ui.click(a, "加一个")
        assertEquals("学号 1001 已经在名单里", Ui.toast())
        // A student number with a letter in it is refused.
        Ui.type(a, "学号", "10a"); Ui.type(a, "姓名", "王五"); Ui.click(a, "加一个")
        assertEquals("学号只能填数字", Ui.toast())
        // 1000 is listed ahead of 1001, so new students keep the roster sorted.
        Ui.type(a, "学号", "1000"); Ui.type(a, "姓名", "王五"); Ui.click(a, "加一个")
        assertTrue(screen().indexOf("1000　王五") < screen().indexOf("1001　张三"))
        Ui.click(a, "改名")   // the first row: 1000 王五
        Ui.type(Ui.dialog()!!.window!!.decorView, "姓名", "赵六"); Ui.press(BUTTON_POSITIVE)
        assertTrue("1000　赵六" in screen())
        // The first remove button belongs to 1000, which leaves 1001 and 1002.
        Ui.click(a, "移除"); Ui.press(BUTTON_POSITIVE)
        assertEquals(listOf("1001", "1002"), a.db.classes[0].roster.map { it.sid })
    }

    /**
     * Each test instance gets its own directory, so the reload test reads only files it wrote
     * itself.
     */
    private val dir = Files.createTempDirectory("db").toFile()
    private val db = Db(dir)

    @Test
    fun classNumbersNormaliseWithinRange() {
        // Spaces are trimmed and the number is padded to two digits.
        assertEquals("03", db.normNo(" 3 "))
        assertEquals("99", db.normNo("99"))
        // 0 and 100 fall outside 1..99; the empty string and "3a" are not numbers. The bad value
        // is used as the failure message.
        for (bad in listOf("0", "100", "", "3a")) assertNull(bad, db.normNo(bad))
        // Year 0 is refused.
        assertNull(db.addClass(0, "3"))
        db.addClass(2024, "3")
        assertNull(db.addClass(2024, "03"))
    }

    @Test
    fun importTakesEitherColumnFirstAndSkipsLinesWithoutNumber() {
        val k = db.addClass(2024, "1")!!
        // Five lines go in and three are imported. The header and "王五,赵六" have no number and are
        // skipped. Tab, CRLF, space and full-width comma all work as separators, and the number
        // may come before or after the name.
        assertEquals(3, db.importRoster(k.id, "学号,姓名\n张三\t1001\r\n1002 李四\n王五,赵六\n1003，钱七"))
        assertEquals(listOf("1001:张三", "1002:李四", "1003:钱七"), k.roster.map { "${it.sid}:${it.name}" })
        // A line with no number imports 0 and leaves the roster unchanged.
        assertEquals(0, db.importRoster(k.id, "没有学号"))
        assertEquals(3, k.roster.size)
    }

    @Test
    fun reloadKeepsIdNumberAndRoster() {
        db.addClass(2023, "12")
        val k = db.addClass(2024, "7")!!
        db.importRoster(k.id, "1001,张三")
        // A second Db on the same directory loads only what the first one wrote to disk.
        val again = Db(dir).apply { load() }
        // Ids follow creation order starting at 1, and the padded numbers and roster are kept.
        assertEquals(listOf(1L, 2L), again.classes.map { it.id })
        assertEquals(listOf("12", "07"), again.classes.map { it.no })
        assertEquals("2024级(7)班", again.classes[1].label())
        assertEquals("1001", again.classes[1].roster.single().sid)
    }
}
