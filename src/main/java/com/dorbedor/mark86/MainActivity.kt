/*
 * The app's start: every screen is built in code, as ScanActivity does. scr says which screen
 * render draws: home (classes, account, sync, update), a class (roster and its exams), the new-exam
 * form, an exam and its actions, the answer key, knowledge-point tags, the grade report and the
 * account screen. Network calls run on a plain thread and post their outcome back to the UI.
 */
package com.dorbedor.mark86

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The screen shown depends on three fields together: scr picks the page, and curClass or curExam
 * supply what it shows. render falls back to HOME whenever the one it needs is null, so every
 * navigation sets the selection first and then calls go.
 */
class MainActivity : ComponentActivity() {

    /**
     * onBackPressed maps each screen to its parent: CLASS and ACCOUNT go to HOME, NEW_EXAM and
     * EXAM go to CLASS, and ANSWERS, KP and GRADES go to EXAM.
     */
    enum class Scr { HOME, CLASS, NEW_EXAM, EXAM, ANSWERS, KP, GRADES, ACCOUNT }

    /**
     * Created and loaded in onCreate and reloaded in onResume after another activity returns;
     * pages read it directly on every render.
     */
    lateinit var db: Db
    var scr = Scr.HOME
    var curClass: Klass? = null
    /**
     * onResume replaces both with fresh lookups by id, so a class or exam removed meanwhile
     * becomes null and render drops back to HOME.
     */
    var curExam: Exam? = null
    /** 校对答案的草稿：按题序的标准答案字母与本题分值，由 SaveAnswersAction 写回。 */
    val ansDraft = ArrayList<String>()
    /**
     * Parallel to ansDraft: index i of both belongs to sheet item i. The answers button on the
     * exam page fills both together, and answersPage indexes them by item position, so they must
     * be filled before switching to ANSWERS.
     */
    val ansScores = ArrayList<Double>()
    /**
     * The vertical container inside the ScrollView; render empties it, and each page helper
     * appends its views to it in order.
     */
    private lateinit var page: LinearLayout
    /**
     * onResume also runs right after onCreate, which has just loaded the database, and this flag
     * skips the reload on that first call only.
     */
    private var resumedOnce = false
    // 新建考试表单的当前值
    private var nq = 20; private var nopt = 4; private var ndig = 2; private var per = 2.0; private var multi = false
    // 正在给谁加主观题照片；相机拍照写入的文件
    private var subjSid = ""
    /**
     * Set just before the camera launch and read back in takeSubj, since the result callback
     * receives only a success flag.
     */
    private var subjShot: File? = null

    /**
     * Records the photo only when the camera reports success, an exam is still open and the target
     * file is non-empty; the student is whatever subjDialog last stored in subjSid.
     */
    private val takeSubj = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val e = curExam; val f = subjShot
        if (ok == true && e != null && f != null && f.length() > 0) { db.addSubj(e.id, subjSid, f.path); render() }
    }

    /**
     * Copies the picked image into a new file from subjFile. A null input stream throws inside
     * runCatching, so any failure ends in the toast and nothing is recorded.
     */
    private val pickSubj = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val e = curExam
        if (uri == null || e == null) return@registerForActivityResult
        val f = subjFile(e, subjSid)
        runCatching { contentResolver.openInputStream(uri)!!.use { i -> f.outputStream().use { i.copyTo(it) } } }
            .onSuccess { db.addSubj(e.id, subjSid, f.path); render() }
            .onFailure { toast("照片没存下（${it.message}）") }
    }

    /**
     * The ScrollView and page are built once here; after that, screens only replace the children
     * of page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = Db(this); db.load()
        page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 40, 24, 40) }
        setContentView(ScrollView(this).apply { setBackgroundColor(Color.parseColor("#0E1526")); addView(page) })
        render()
    }

    // 从扫卷页回来时重读数据，已扫份数随之更新
    override fun onResume() {
        super.onResume()
        if (!resumedOnce) { resumedOnce = true; return }
        // Reloads so that data written by the scan activity, such as the number of scanned sheets,
        // shows up.
        db.load()
        // Re-fetches by id so the held objects come from the reloaded data; a missing id yields
        // null.
        curClass = curClass?.let { db.klass(it.id) }; curExam = curExam?.let { db.exam(it.id) }
        render()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when (scr) {
            Scr.HOME -> super.onBackPressed()
            Scr.CLASS, Scr.ACCOUNT -> go(Scr.HOME)
            Scr.NEW_EXAM, Scr.EXAM -> go(Scr.CLASS)
            else -> go(Scr.EXAM)
        }
    }

    /**
     * Rebuilds the current screen from scratch. A screen whose class or exam is missing is never
     * drawn: for example, scr == EXAM with curExam null resets scr to HOME and draws home.
     */
    fun render() {
        page.removeAllViews()
        val k = curClass; val e = curExam
        when {
            scr == Scr.ACCOUNT -> accountPage()
            scr == Scr.CLASS && k != null -> klassPage(k)
            scr == Scr.NEW_EXAM && k != null -> newExamPage(k)
            scr == Scr.EXAM && e != null -> examPage(e)
            scr == Scr.ANSWERS && e != null -> answersPage(e)
            scr == Scr.KP && e != null -> kpPage(e)
            scr == Scr.GRADES && e != null -> gradesPage(e)
            else -> { scr = Scr.HOME; home() }
        }
    }

    /**
     * The single path for switching screens: set scr, then redraw.
     */
    private fun go(s: Scr) { scr = s; render() }

    // ---------- 首页：班级 ----------

    private fun home() {
        title("86扫卷")
        line(if (db.hasAccount()) "已登录：${db.user}" else "还没登录账号")
        row(btn("账号") { go(Scr.ACCOUNT) }, btn("同步") { syncDialog() }, btn("检查更新") { checkUpdate() })
        val grade = field("级（入学年份）", InputType.TYPE_CLASS_NUMBER)
        val no = field("班号 1~99", InputType.TYPE_CLASS_NUMBER)
        row(grade, no, btn("建班") {
            // Non-numeric grade input becomes 0 and is left to addClass to accept or reject; a
            // null result means it was rejected.
            val k = db.addClass(grade.text.toString().trim().toIntOrNull() ?: 0, no.text.toString())
            if (k == null) toast("级别或班号不对，或这个班已经有了") else { toast("已建 ${k.label()}"); render() }
        })
        if (db.classes.isEmpty()) line("还没有班级：填上级和班号建一个")
        // Tapping the label selects the class before go, because render needs curClass to draw
        // CLASS.
        for (k in db.classes) row(
            label("${k.label()} · ${k.roster.size} 人") { curClass = k; go(Scr.CLASS) },
            btn("改") { renameClassDialog(k) },
            btn("删") { confirm("删掉 ${k.label()}？", "这个班的名单、考试和成绩一起删掉。") { db.deleteClass(k); render() } })
    }

    private fun renameClassDialog(k: Klass) {
        val grade = field("级", InputType.TYPE_CLASS_NUMBER, k.grade.toString())
        val no = field("班号", InputType.TYPE_CLASS_NUMBER, k.no)
        ask("改班级", box(grade, no), "保存") {
            // Uses the same 0 fallback as creating a class; renameClass returns false when it
            // refuses the new grade or number.
            if (db.renameClass(k, grade.text.toString().trim().toIntOrNull() ?: 0, no.text.toString())) render()
            else toast("级别或班号不对，或和别的班重了")
        }
    }

    // ---------- 班级：名单与考试 ----------

    private fun klassPage(k: Klass) {
        row(btn("‹ 返回") { onBackPressed() }); title(k.label())
        line("考试")
        // Each line shows scanned records against roster size, for example 已扫 12/45; tapping it
        // selects the exam and opens it.
        for (e in db.examsOf(k.id)) row(label("${e.name} · 已扫 ${db.recsOf(e.id).size}/${k.roster.size}") { curExam = e; go(Scr.EXAM) })
        page.addView(btn("新建考试") { go(Scr.NEW_EXAM) })
        line("名单 ${k.roster.size} 人")
        // Students are listed in the order given by StudentSidComparator, not in roster order.
        for (s in k.roster.sortedWith(StudentSidComparator())) row(
            label("${s.sid}　${s.name}"),
            btn("改名") {
                val name = field("姓名", text = s.name)
                ask("改名：学号 ${s.sid}", name, "保存") {
                    if (db.renameStudent(k.id, s.sid, name.text.toString())) render() else toast("姓名不能空")
                }
            },
            btn("移除") { confirm("把 ${s.name} 移出名单？", "已有的成绩不删。") { db.removeStudent(k.id, s.sid); render() } })
        val sid = field("学号", InputType.TYPE_CLASS_NUMBER); val name = field("姓名")
        row(sid, name, btn("加一个") {
            // addStudent returns an error message to show, or null on success.
            val err = db.addStudent(k.id, sid.text.toString(), name.text.toString())
            if (err != null) toast(err) else render()
        })
        val paste = field("粘贴名单：每行「学号,姓名」", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        page.addView(paste)
        page.addView(btn("导入名单（覆盖原名单）") {
            // importRoster returns how many students it read; 0 is reported as a format problem
            // and nothing is redrawn.
            val n = db.importRoster(k.id, paste.text.toString())
            if (n > 0) { toast("导入 $n 人"); render() } else toast("没读到名单：每行「学号,姓名」，学号只能是数字")
        })
    }

    // ---------- 新建考试 ----------

    private fun newExamPage(k: Klass) {
        row(btn("‹ 返回") { onBackPressed() }); title("新建考试 · ${k.label()}")
        val name = field("考试名", text = "测验")
        page.addView(name)
        val sum = TextView(this).apply { setTextColor(Color.parseColor("#93A3C0")) }
        // Recomputes the summary from the current fields; with 20 questions at 2.0 points, the
        // full mark passed to fmt is 40.0.
        val onChange = { sum.text = "共 $nq 题，满分 ${db.fmt(nq * per)}" }
        // Bounds per counter: questions 1 to 100, options 2 to 6, student-number digits 0 to 6.
        countRow("题数", { nq }, { nq = it }, 1, 100, onChange)
        countRow("每题选项", { nopt }, { nopt = it }, 2, 6, onChange)
        countRow("学号位数", { ndig }, { ndig = it }, 0, 6, onChange)
        row(label("每题分值"), scoreRow(field("分值"), { per }, { per = it }, 0.5, 100.0, onChange))
        page.addView(CheckBox(this).apply {
            text = "多选题"; isChecked = multi; setTextColor(Color.parseColor("#E6EDF7"))
            setOnCheckedChangeListener { _, c -> multi = c }
        })
        onChange(); page.addView(sum)
        // uniqueExamName makes the name distinct within this class. Every generated item shares
        // the same type, option count and score, and none has an answer yet.
        page.addView(btn("生成答题卡") {
            val nm = db.uniqueExamName(k.id, name.text.toString())
            val items = (1..nq).map { SheetItem(it, if (multi) "multi" else "single", nopt, per, "") }
            // curExam must be set before go, otherwise render would fall back to HOME.
            curExam = db.addExam(k.id, nm, ChoiceCard.layoutJson(items, ndig, nm))
            toast("已建 $nm"); go(Scr.EXAM)
        })
    }

    /**
     * The watcher, the paint helper and both button actions share one guard, so rewrites of the
     * field made in code can be told apart from typing. min and max go to the watcher and to the
     * matching button action.
     */
    private fun countRow(name: String, get: () -> Int, set: (Int) -> Unit, min: Int, max: Int, onChange: () -> Unit) {
        val guard = Ref.BooleanRef()
        val tv = field(name, InputType.TYPE_CLASS_NUMBER)
        countRowPaint(guard, tv, get)
        tv.addTextChangedListener(CountRowWatcher(guard, min, set, max, onChange))
        row(label(name), btn("−") { CountRowDecrementAction(get, min, set, onChange, guard, tv)() }, tv,
            btn("+") { CountRowIncrementAction(get, max, set, onChange, guard, tv)() })
    }

    /**
     * Sets up an existing field for decimal score input and returns it so callers can place it in
     * a row; the watcher and the focus listener share the same guard.
     */
    private fun scoreRow(text: EditText, get: () -> Double, set: (Double) -> Unit, min: Double, max: Double, onChange: () -> Unit): EditText {
        val guard = Ref.BooleanRef()
        text.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        text.setText(db.fmt(get()))
        text.addTextChangedListener(ScoreRowWatcher(guard, min, set, max, onChange))
        text.onFocusChangeListener = MainActivityFocusChangeListener(text, get, set, min, max, guard, this, onChange)
        return text
    }

    // ---------- 考试 ----------

    private fun examPage(e: Exam) {
        // k is null when the exam's class is not found; the page then shows 未分班 and a roster size
        // of 0.
        val k = db.klass(e.classId); val sh = db.sheetOf(e); val recs = db.recsOf(e.id)
        curClass = k   // 返回、删除后回到这场考试所在的班
        row(btn("‹ 返回") { onBackPressed() }); title("${k?.label() ?: "未分班"} · ${e.name}")
        // The full mark sums every objective item's score, answered or not, while the answered
        // count includes only items with a non-empty answer.
        line(if (sh == null) "答题卡读不出来" else "${sh.totalCount} 题 · 满分 ${db.fmt(sh.objItems.sumOf { it.score })} · " +
            "有答案 ${sh.objItems.count { it.answers.isNotEmpty() }} 题 · 已扫 ${recs.size}/${k?.roster?.size ?: 0}")
        page.addView(btn("扫卷") { scan(e) })
        // recs is the list read when this page was drawn.
        page.addView(btn("成绩报告") { ExamDetailAction(recs, this, e)() })
        page.addView(btn("答案") {
            // With an unreadable sheet, the toast is shown and the screen stays where it is.
            val items = sh?.items ?: return@btn toast("答题卡读不出来")
            // Copies the stored answers and scores into the drafts, so edits on the answers page
            // touch only the drafts until they are saved.
            ansDraft.clear(); ansDraft.addAll(items.map { it.answers })
            ansScores.clear(); ansScores.addAll(items.map { it.score })
            go(Scr.ANSWERS)
        })
        page.addView(btn("知识点标签") { go(Scr.KP) })
        page.addView(btn("生成答题卡文件") { cardFiles(e) })
        page.addView(btn("改名") {
            val name = field("考试名", text = e.name)
            ask("改考试名", name, "保存") {
                if (db.renameExam(e, name.text.toString())) render() else toast("名字没变、是空的，或本班已有同名考试")
            }
        })
        page.addView(btn("复制到班级") { copyDialog(e) })
        page.addView(btn("删除考试") {
            confirm("删掉「${e.name}」？", "这场考试的成绩和主观题照片一起删掉。", ExamTileDeleteAction { deleteExam(e) })
        })
    }

    /** 画答题卡并存成 PNG 和 PDF（外部应用文件目录），路径告诉用户；哪个没存成就说哪个。 */
    private fun cardFiles(e: Exam) {
        val sh = db.sheetOf(e) ?: return toast("答题卡读不出来")
        val bm = CardRender.render(sh.items, sh.sidDigits)
        // getExternalFilesDir returns null when external storage is unavailable, and the app's
        // internal files directory is used then.
        val dir = getExternalFilesDir(null) ?: filesDir
        // Only slashes are replaced, so an exam name cannot turn into a subdirectory path.
        val base = e.name.replace("/", "_") + "_答题卡"
        val png = File(dir, "$base.png"); val pdf = File(dir, "$base.pdf")
        // Each save is caught on its own, so a PNG failure still lets the PDF be tried, and both
        // outcomes are reported in the dialog.
        val png1 = runCatching { CardRender.savePng(bm, png); "图片：${png.path}" }.getOrElse { "图片没存成（${it.message}）" }
        val pdf1 = runCatching { CardRender.savePdf(bm, pdf); "PDF：${pdf.path}" }.getOrElse { "PDF 没生成（${it.message}）" }
        AlertDialog.Builder(this).setTitle("答题卡文件").setMessage("$png1\n$pdf1").setPositiveButton("知道了", null).show()
    }

    private fun copyDialog(e: Exam) {
        // The class order comes from ClassFirstComparator built with this exam.
        val ks = db.classes.sortedWith(ClassFirstComparator(e))
        AlertDialog.Builder(this).setTitle("把「${e.name}」复制到")
            .setItems(ks.map { it.label() }.toTypedArray()) { _, i ->
                val k = ks[i]; val nm = db.uniqueExamName(k.id, e.name)
                // The copy gets a name unique within the target class and receives only the layout
                // and metadata; no records or subjective photos are copied here.
                db.addExam(k.id, nm, e.layoutText, e.subject, e.grade, e.kind, e.date)
                toast("已复制到 ${k.label()}：$nm"); render()
            }.setNegativeButton("取消", null).show()
    }

    /** 删考试：连同成绩与主观题图片记录，并像改名一样留下成绩墓碑，免得同步时又拉回来。 */
    private fun deleteExam(e: Exam) {
        db.klass(e.classId)?.let { k ->
            val key = db.cloudKey(k)
            if (key.isNotEmpty()) db.deletedResults["$key|${e.name}"] = System.currentTimeMillis() / 1000
        }
        // Records and both photo maps are filtered by this exam, then everything is saved once.
        db.exams.removeAll(ExamIdFilter(e)); db.records.removeAll(RecordExamFilter(e))
        db.subj.keys.removeAll(StringExamIdFilter(e)); db.subjUp.keys.removeAll(StringExamIdFilter(e))
        // curExam is cleared before leaving, while curClass still holds the exam's class set by
        // examPage, so CLASS draws that class.
        db.save(); curExam = null
        toast("已删除 ${e.name}"); go(Scr.CLASS)
    }

    // ---------- 答案与知识点 ----------

    private fun answersPage(e: Exam) {
        // Without a readable sheet there is nothing to edit, so it returns to the exam page.
        val sh = db.sheetOf(e) ?: return go(Scr.EXAM)
        // The record count before saving is captured here and handed to AnswersSaveConfirm and
        // SaveAnswersAction.
        val items = sh.items; val recsBefore = db.recsOf(e.id).size
        row(btn("‹ 返回") { onBackPressed() }); title("答案 · ${e.name}")
        items.forEachIndexed { i, it ->
            val letters = "ABCDEFGHIJ".take(it.options)
            val ans = field("答案", text = ansDraft[i])
            ans.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // Keeps only allowed letters, uppercased, deduplicated and sorted: with ABCD
                    // allowed, typing "dba b" stores ABD. The field text itself is not rewritten.
                    ansDraft[i] = s.toString().uppercase().filter { c -> c in letters }.toSortedSet().joinToString("")
                }
            })
            // The score field writes straight into ansScores[i]; the empty trailing lambda is its
            // onChange, since this page has no summary to refresh.
            row(label("${it.no}. ${if (it.type == "multi") "多选" else "单选"}"), ans,
                scoreRow(field("分"), { ansScores[i] }, { v -> ansScores[i] = v }, 0.0, 100.0) {})
        }
        // Stays null when the sheet has no multi-choice item; SaveAnswersAction receives the
        // holder either way.
        val ruleSp = Ref.ObjectRef<Spinner?>()
        items.firstOrNull { it.type == "multi" }?.let { m ->
            line("多选题漏选时")
            ruleSp.element = Spinner(this).apply {
                adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_item, listOf("不给分", "给一半", "按选对的个数给分"))
                // The initial choice comes from the first multi-choice item's multiRule. An
                // unknown rule gives indexOf -1, which is coerced to 0 and selects 不给分.
                setSelection(listOf("all", "half", "each").indexOf(m.multiRule).coerceAtLeast(0))
            }
            page.addView(ruleSp.element)
        }
        // AnswersSaveConfirm is given the earlier record count before it runs the save.
        page.addView(btn("保存答案") { AnswersSaveConfirm(recsBefore, this) { SaveAnswersAction(ruleSp, items, this, e, recsBefore)() }() })
    }

    private fun kpPage(e: Exam) {
        val sh = db.sheetOf(e) ?: return go(Scr.EXAM)
        row(btn("‹ 返回") { onBackPressed() }); title("知识点标签 · ${e.name}")
        line("每题填上知识点或课次，成绩报告按它汇总得分率")
        val fields = sh.items.map { it to field("知识点", text = it.kp) }
        for ((it, f) in fields) row(label("${it.no}."), f)
        page.addView(btn("保存") {
            // Only items whose trimmed text differs from the stored kp are written.
            for ((it, f) in fields) if (f.text.toString().trim() != it.kp) db.setItemKp(e, it.no, f.text.toString())
            toast("知识点已保存"); go(Scr.EXAM)
        })
    }

    // ---------- 扫卷与成绩 ----------

    fun scan(exam: Exam) {
        // Kept so that onResume can refresh this exam after scanning.
        curExam = exam
        startActivity(Intent(this, ScanActivity::class.java).putExtra("examId", exam.id))
    }

    fun showGrades(exam: Exam) { curExam = exam; go(Scr.GRADES) }

    private fun gradesPage(e: Exam) {
        val k = db.klass(e.classId); val sh = db.sheetOf(e) ?: return go(Scr.EXAM)
        // Unknown student numbers give an empty name, which the lines below replace with the
        // number itself.
        val recs = db.recsOf(e.id); val nameOf = { sid: String -> db.nameOf(e.classId, sid) ?: "" }
        row(btn("‹ 返回") { onBackPressed() }); title("成绩报告 · ${e.name}")
        line("已扫 ${recs.size}/${k?.roster?.size ?: 0} 人 · 主观题拍了 ${db.subjCount(e.id)} 人")
        page.addView(btn("导出 CSV") {
            runCatching { db.exportCsv(e) }
                .onSuccess { AlertDialog.Builder(this).setTitle("已导出").setMessage(it.path).setPositiveButton("知道了", null).show() }
                .onFailure { toast("导出失败（${it.message}）") }
        })
        for (p in Analysis.overview(sh, recs, nameOf)) line(p, "#E6EDF7")
        line("排名")
        // Ranks are list positions, so equal scores still get different numbers.
        recs.sortedWith(ScoreDescendingComparator()).forEachIndexed { i, r ->
            line("${i + 1}. ${nameOf(r.sid).ifEmpty { r.sid }}　${db.fmt(r.score)} 分")
        }
        line("名单")
        val bySid = recs.associateBy { it.sid }
        // Every roster student gets a line; tapping a scanned one opens the review, and tapping an
        // unscanned one does nothing.
        for (s in (k?.roster ?: emptyList()).sortedWith(ReportStudentSidComparator())) {
            val r = bySid[s.sid]; val pics = db.subjOf(e.id, s.sid).size
            row(label("${s.sid}　${s.name}　" + (if (r == null) "未扫" else "${db.fmt(r.score)}/${db.fmt(r.full)} 分") +
                (if (pics > 0) "　照片 $pics 张" else "")) { r?.let { review(sh, it, s.name) } },
                btn("照片") { subjDialog(e, s.sid) })
        }
        val onRoster = k?.roster?.map { it.sid }?.toSet() ?: emptySet()
        // Records whose number is not on the roster are listed after it, so every scan appears
        // somewhere.
        for (r in recs.filter { it.sid !in onRoster }.sortedWith(RecordSidComparator()))
            row(label("${r.sid}（不在名单）　${db.fmt(r.score)} 分") { review(sh, r, "") })
        // These answer lists, in the same order as recs, feed the per-question, knowledge-point
        // and score-band statistics.
        val ans = recs.map { it.answers }
        line("逐题（P 得分率，D 区分度）")
        for (q in Analysis.questionStats(sh, ans)) line("${q.no}. 答案 ${q.answer}　P ${"%.2f".format(q.p)}　D ${"%.2f".format(q.d)}　${q.flag}")
        line("知识点")
        for (kp in Analysis.kpStats(sh, ans)) line("${kp.kp}：${kp.count} 题，得分率 ${"%.0f".format(kp.rate * 100)}%")
        line("分数段")
        // Only items with an answer count toward the band full mark: 20 items at 2 points with 15
        // answered give 30.
        val full = sh.objItems.filter { it.answers.isNotEmpty() }.sumOf { it.score }
        for ((band, n) in Analysis.bands(full, ans, sh)) line("$band：$n 人")
    }

    private fun review(sh: AnswerSheet, r: Record, name: String) {
        val v = SheetReviewView(this).apply { sheet = sh; answers = r.answers; sid = r.sid }
        AlertDialog.Builder(this).setTitle("${name.ifEmpty { r.sid }}　${db.fmt(r.score)}/${db.fmt(r.full)} 分")
            .setMessage(if (r.wrong.isEmpty()) "全对" else "错题 " + r.wrong.joinToString(" "))
            .setView(v).setPositiveButton("关闭", null).show()
    }

    /**
     * The millisecond timestamp keeps repeated photos of one student in separate files.
     */
    private fun subjFile(e: Exam, sid: String) = File(db.subjDir(), "${e.id}_${sid}_${System.currentTimeMillis()}.jpg")

    private fun subjDialog(e: Exam, sid: String) {
        // Stored before either launch, because both result callbacks read it.
        subjSid = sid
        AlertDialog.Builder(this).setTitle("主观题照片 · 学号 $sid").setMessage("已有 ${db.subjOf(e.id, sid).size} 张")
            .setPositiveButton("拍照") { _, _ ->
                val f = subjFile(e, sid); subjShot = f
                takeSubj.launch(FileProvider.getUriForFile(this, "com.dorbedor.mark86.fileprovider", f))
            }
            .setNeutralButton("从相册选") { _, _ -> pickSubj.launch("image/*") }
            .setNegativeButton("清空") { _, _ -> db.clearSubj(e.id, sid); render() }
            .show()
    }

    // ---------- 账号、同步、更新 ----------

    private fun accountPage() {
        row(btn("‹ 返回") { onBackPressed() }); title("账号")
        val who = line(if (db.hasAccount()) "已登录：${db.user}" else "还没登录")
        val email = field("邮箱", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, db.user)
        val pwd = field("密码", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val code = field("验证码（邮件里收到的）", InputType.TYPE_CLASS_NUMBER)
        page.addView(email); page.addView(pwd); page.addView(code)
        // Values are read on the UI thread at click time; each button copies them into locals
        // before account starts its thread.
        val u = { email.text.toString().trim() }; val p = { pwd.text.toString() }; val c = { code.text.toString().trim() }
        row(btn("注册") { val a = u(); val b = p(); account { Account.register(this, a, b) } },
            btn("验证") { val a = u(); val b = c(); account { Account.verify(this, a, b) } },
            btn("登录") {
                val a = u(); val b = p()
                // On success, a local account is created with these credentials when checkAccount
                // rejects them, and then the status line is updated.
                account({ if (!db.checkAccount(a, b)) db.createAccount(a, b); who.text = "已登录：${db.user}" }) { Account.login(this, a, b) }
            })
        row(btn("发重置码") { val a = u(); account { Account.resetRequest(this, a) } },
            btn("重设密码") { val a = u(); val b = c(); val d = p(); account { Account.resetConfirm(this, a, b, d) } })
    }

    /** 后台跑账号请求，结果回到界面线程：成功先执行 onOk，再显示服务器的消息；输入框保留用户填的内容。 */
    private fun account(onOk: () -> Unit = {}, call: () -> Account.R) {
        // A plain thread with no cancellation; its result is posted to the UI thread whatever
        // screen is showing by then.
        Thread {
            val r = call()
            runOnUiThread {
                if (r.ok) onOk()
                // An empty server message falls back to 成功 or 失败.
                toast(r.msg.ifEmpty { if (r.ok) "成功" else "失败" })
            }
        }.start()
    }

    private fun syncDialog() {
        val user = field("云端账号", text = db.user)
        val pass = field("密码（同步过可不填）", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        ask("和电脑端同步", box(user, pass), "同步") {
            val u = user.text.toString().trim(); val p = pass.text.toString()
            // The sync token is kept in this activity's private preferences; an empty string is
            // sent when none is stored.
            val prefs = getPreferences(MODE_PRIVATE)
            toast("正在同步…")
            Thread {
                val out = CloudSync.sync(db, u, p, prefs.getString("syncToken", "") ?: "")
                runOnUiThread {
                    // The token is stored only after a successful sync, but render runs either way
                    // so any changed data is shown.
                    if (out.ok) prefs.edit().putString("syncToken", out.token).apply()
                    toast(out.msg); render()
                }
            }.start()
        }
    }

    private fun checkUpdate() {
        Thread {
            // Runs off the UI thread; a null result is reported as a network problem.
            val info = Updater.fetch()
            runOnUiThread {
                when {
                    info == null -> toast("查不到版本信息，检查网络")
                    // An offered code equal to or lower than the installed one counts as up to
                    // date.
                    info.code <= Updater.currentCode(this) -> toast("已是最新版 ${Updater.currentName(this)}")
                    else -> AlertDialog.Builder(this).setTitle("有新版本 ${info.version}").setMessage(info.notes)
                        .setPositiveButton("下载安装") { _, _ -> download(info) }
                        .setNeutralButton("打开更新页") { _, _ -> Updater.openPage(this) }
                        .setNegativeButton("以后再说", null).show()
                }
            }
        }.start()
    }

    private fun download(info: Updater.Info) {
        // Shared with ApkDownloadProgress and set false on the UI thread right before the dialog
        // is dismissed.
        val alive = Ref.BooleanRef().apply { element = true }
        // Not cancelable, so the dialog stays until the download thread finishes.
        val dlg = AlertDialog.Builder(this).setTitle("正在下载 ${info.version}").setMessage("0%").setCancelable(false).show()
        Thread {
            val r = runCatching { Updater.download(this, info, ApkDownloadProgress(this, alive, dlg)) }
            runOnUiThread {
                alive.element = false; dlg.dismiss()
                // If installing cannot start, the update page is opened instead.
                r.onSuccess { if (!Updater.install(this, it)) Updater.openPage(this) }
                    .onFailure { toast(it.message ?: "下载失败") }
            }
        }.start()
    }

    // ---------- UI ----------

    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    private fun title(t: String) = page.addView(TextView(this).apply {
        text = t; textSize = 20f; setTextColor(Color.parseColor("#E6EDF7")); setPadding(0, 12, 0, 12)
    })

    /**
     * Returns the TextView so a caller can change it later, as accountPage does with the login
     * status.
     */
    private fun line(t: String, color: String = "#93A3C0") = TextView(this).apply {
        text = t; textSize = 14f; setTextColor(Color.parseColor(color)); setPadding(0, 6, 0, 6)
    }.also { page.addView(it) }

    private fun label(t: String, onClick: (() -> Unit)? = null) = TextView(this).apply {
        text = t; textSize = 15f; setTextColor(Color.parseColor("#E6EDF7")); setPadding(0, 12, 12, 12)
        // Width 0 with weight 1 makes labels and fields split a row's free width evenly.
        layoutParams = LinearLayout.LayoutParams(0, -2).apply { weight = 1f }
        if (onClick != null) setOnClickListener { onClick() }
    }

    private fun btn(t: String, onClick: () -> Unit) = Button(this).apply {
        text = t; textSize = 13f; setBackgroundColor(Color.parseColor("#AA1B2740")); setTextColor(Color.parseColor("#CFE3F5"))
        setOnClickListener { onClick() }
    }

    private fun field(hint: String, type: Int = InputType.TYPE_CLASS_TEXT, text: String = "") = EditText(this).apply {
        this.hint = hint; inputType = type; setText(text)
        setTextColor(Color.parseColor("#E6EDF7")); setHintTextColor(Color.parseColor("#5B6B88"))
        layoutParams = LinearLayout.LayoutParams(0, -2).apply { weight = 1f }
    }

    private fun row(vararg views: View) = page.addView(LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        views.forEach { addView(it) }
    })

    private fun box(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(32, 8, 32, 8)
        // Fields arrive with weighted row parameters, which are replaced here by full width for
        // the vertical dialog layout.
        views.forEach { it.layoutParams = LinearLayout.LayoutParams(-1, -2); addView(it) }
    }

    private fun ask(title: String, view: View, ok: String, onOk: () -> Unit) {
        AlertDialog.Builder(this).setTitle(title).setView(view)
            .setPositiveButton(ok) { _, _ -> onOk() }.setNegativeButton("取消", null).show()
    }

    /**
     * The positive button is always labeled 删除, so this helper only suits deletions.
     */
    private fun confirm(title: String, msg: String, onOk: () -> Unit) {
        AlertDialog.Builder(this).setTitle(title).setMessage(msg)
            .setPositiveButton("删除") { _, _ -> onOk() }.setNegativeButton("取消", null).show()
    }

    companion object {
        /** 把计数框重写成当前值；写的时候置 guard，免得 CountRowWatcher 回头再存一次。 */
        fun countRowPaint(guard: Ref.BooleanRef, tv: EditText, get: () -> Int) {
            guard.element = true
            tv.setText(get().toString())
            guard.element = false
        }

        /** 分值框失焦：读不出数就退回原值，越界就夹回 min..max 并提示，再把结果写回框里。 */
        fun handleFocusChange(text: EditText, get: () -> Double, set: (Double) -> Unit, min: Double, max: Double,
                              guard: Ref.BooleanRef, activity: MainActivity, onChange: () -> Unit, v: View?, focused: Boolean) {
            // Acts only when the field loses focus.
            if (focused) return
            val typed = text.text.toString().trim().toDoubleOrNull()
            // Example with min 0.5 and max 100: typing 150 stores 100 and shows the toast, typing
            // abc keeps the current value with no toast, and typing 3 stores 3.
            val value = (typed ?: get()).coerceIn(min, max)
            if (typed != null && typed != value)
                activity.toast("分值在 ${activity.db.fmt(min)}~${activity.db.fmt(max)} 之间，已改成 ${activity.db.fmt(value)}")
            set(value)
            // Guarded the same way as countRowPaint while the value formatted by db.fmt is written
            // back.
            guard.element = true; text.setText(activity.db.fmt(value)); guard.element = false
            onChange()
        }
    }
}
