/*
 * Keeps all of the app's local data in memory and persists it as one JSON file per collection in a
 * single directory: the account, classes with rosters, exams with their layout JSON, score
 * records, per-student answer image paths, cloud image records and deletion tombstones. load
 * rebuilds every collection from disk. Each mutating method edits the collections and then calls
 * save, which rewrites every file and sets dirty unless applyingCloud is on. Stamps come from
 * nextTs, so each local edit moves updated, rosterUpdated or contentUpdated strictly forward. The
 * upsert methods compare those stamps to decide whether cloud values replace local ones.
 */
package com.dorbedor.mark86

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * 本地数据：全部数据存于私有目录下的 JSON 文件，主观题图片按路径记录，支持 CSV 导出。
 */
class Db(
    private val dir: File,
    private val ctx: Context? = null,   // 用于取外部应用文件目录导出 CSV
) {
    /**
     * Stores data in the context's private files directory and keeps the context so exportCsv can
     * reach the external app files directory.
     */
    constructor(ctx: Context) : this(ctx.filesDir, ctx)
    /**
     * Held only in memory until save writes account.json; hasAccount treats an empty user as
     * having no account.
     */
    var user = ""; var pass = ""               // 本地账号
    /**
     * Exams point at a class through classId, and records and image keys point at an exam through
     * its id; deleteClass follows these links to remove dependent data.
     */
    val classes = ArrayList<Klass>()
    val exams = ArrayList<Exam>()
    val records = ArrayList<Record>()
    // 主观题图片：key="examId|sid"，值=本地图片路径列表。
    val subj = LinkedHashMap<String, MutableList<String>>()
    /**
     * Each value is a single string, unlike subj, and is saved to its own file; deleteClass purges
     * entries by the same examId prefix rule as subj.
     */
    val subjUp = LinkedHashMap<String, String>()   // 云端同步用的答题图记录，键同 subj
    /** 本地删除墓碑：键 → 删除时间（秒）。 */
    val deletedClasses = LinkedHashMap<String, Long>()     // grade|no
    /**
     * renameExam writes an entry here under the exam's old name, prefixed by the class's cloudKey.
     */
    val deletedResults = LinkedHashMap<String, Long>()     // grade|no|examName
    /** 为 true 时（正在应用云端数据）save 不标脏。 */
    var applyingCloud = false
    /** 本地是否有待同步的改动；save 时置位（应用云端数据时除外）。 */
    var dirty = false

    /**
     * save rewrites every one of these files on every call, so any single change costs a full
     * rewrite of all collections.
     */
    private fun fAccount() = File(dir, "account.json")
    private fun fClasses() = File(dir, "classes.json")
    private fun fExams() = File(dir, "exams.json")
    private fun fRecords() = File(dir, "records.json")
    private fun fSubj() = File(dir, "subj.json")
    private fun fSubjUp() = File(dir, "subjcloud.json")
    private fun fDeleted() = File(dir, "deleted.json")

    fun hasAccount() = user.isNotEmpty()

    // ---- 持久化 ----

    fun load() {
        // Clearing before reading means a missing file leaves its collection empty rather than
        // holding stale entries from an earlier load.
        classes.clear(); exams.clear(); records.clear()
        // Each file is parsed in its own runCatching, so a corrupt file is skipped while later
        // files still load; a failure partway through an array keeps the entries already added.
        runCatching {
            if (fAccount().exists()) runCatching {
                // optString does not throw on a missing key, so a partial account file still
                // loads.
                JSONObject(fAccount().readText()).let { user = it.optString("user"); pass = it.optString("pass") }
            }
            if (fClasses().exists()) runCatching {
                val arr = JSONArray(fClasses().readText())
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // id and name use getLong/getString and throw when absent, which stops the
                    // rest of this file; the other fields have defaults so files without them
                    // still load.
                    val k = Klass(
                        o.getLong("id"), o.getString("name"),
                        grade = o.optInt("grade", 0),
                        no = o.optString("no", ""),
                        updated = o.optLong("updated", 0L),
                        rosterUpdated = o.optLong("rosterUpdated", 0L),
                        rosterCleared = o.optBoolean("rosterCleared", false),
                        rebuilt = o.optBoolean("rebuilt", false)
                    )
                    // A class saved without a roster array loads with an empty roster.
                    val ra = o.optJSONArray("roster")
                    if (ra != null) for (j in 0 until ra.length()) {
                        val s = ra.getJSONObject(j)
                        k.roster.add(Student(s.getString("sid"), s.getString("name")))
                    }
                    classes.add(k)
                }
            }
            if (fExams().exists()) runCatching {
                val arr = JSONArray(fExams().readText())
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // Optional fields default when absent, so entries missing them still load.
                    exams.add(Exam(
                        o.getLong(""), o.getLong("classId"), o.getString("name"), o.optString("layout", ""),
                        subject = o.optString("subject", ""), grade = o.optString("grade", ""),
                        kind = o.optString("kind", ""), date = o.optString("date", ""),
                        updated = o.optLong("updated", 0L),
                        contentUpdated = o.optLong("contentUpdated", 0L),
                        rebuilt = o.optBoolean("rebuilt", false)
                    ))
                }
            }
            if (fRecords().exists()) runCatching {
                val arr = JSONArray(fRecords().readText())
                // Parsing is delegated to Record.from; a throw there stops reading the remaining
                // records.
                for (i in 0 until arr.length()) records.add(Record.from(arr.getJSONObject(i)))
            }
            // 主观题图片（路径列表）
            subj.clear()
            if (fSubj().exists()) runCatching {
                val o = JSONObject(fSubj().readText())
                for (k in o.keys()) {
                    // 跳过坏条目（非数组），避免一处坏数据丢光全部记录的图片路径
                    val a = o.optJSONArray(k) ?: continue
                    val l = ArrayList<String>()
                    for (i in 0 until a.length()) l.add(a.getString(i))
                    subj[k] = l
                }
            }
            subjUp.clear()
            if (fSubjUp().exists()) runCatching {
                val o = JSONObject(fSubjUp().readText())
                // Every value is read back as text with optString.
                for (k in o.keys()) subjUp[k] = o.optString(k)
            }
            deletedClasses.clear(); deletedResults.clear()
            if (fDeleted().exists()) runCatching {
                val o = JSONObject(fDeleted().readText())
                // The file nests two objects; a missing one leaves its map empty.
                o.optJSONObject("classes")?.let { m ->
                    for (k in m.keys()) deletedClasses[k] = m.optLong(k)
                }
                o.optJSONObject("results")?.let { m ->
                    for (k in m.keys()) deletedResults[k] = m.optLong(k)
                }
            }
        }
    }

    fun save() {
        // dirty is set before any write, so it stays set even when the writes below fail.
        if (!applyingCloud) dirty = true
        // All files are written in sequence inside one runCatching: a failing write skips every
        // file after it, and the error is swallowed.
        runCatching {
            fAccount().writeText(JSONObject().put("user", user).put("pass", pass).toString())
            val ca = JSONArray(); for (k in classes) {
                // The name is written from k.label(), not k.name, so that label becomes the stored
                // name on the next load.
                val o = JSONObject().put("id", k.id).put("name", k.label())
                    .put("grade", k.grade).put("no", k.no)
                    .put("updated", k.updated)
                    .put("rosterUpdated", k.rosterUpdated).put("rosterCleared", k.rosterCleared)
                    .put("rebuilt", k.rebuilt)
                val ra = JSONArray(); for (s in k.roster)
                    ra.put(JSONObject().put("sid", s.sid).put("name", s.name))
                o.put("roster", ra); ca.put(o)
            }
            fClasses().writeText(ca.toString())
            val ea = JSONArray(); for (e in exams)
                // Writes the same keys that load reads back for exams.
                ea.put(JSONObject().put("", e.id).put("classId", e.classId).put("name", e.name)
                    .put("layout", e.layoutText)
                    .put("subject", e.subject).put("grade", e.grade)
                    .put("kind", e.kind).put("date", e.date)
                    .put("updated", e.updated)
                    .put("contentUpdated", e.contentUpdated).put("rebuilt", e.rebuilt))
            fExams().writeText(ea.toString())
            // Record.toJson is the counterpart of Record.from in load.
            val ra2 = JSONArray(); for (r in records) ra2.put(r.toJson())
            fRecords().writeText(ra2.toString())
            val so = JSONObject(); for ((k, v) in subj) {
                val a = JSONArray(); for (p in v) a.put(p); so.put(k, a)
            }
            fSubj().writeText(so.toString())
            val suo = JSONObject(); for ((k, v) in subjUp) suo.put(k, v)
            fSubjUp().writeText(suo.toString())
            val deletedClassesJson = JSONObject(); for ((k, v) in deletedClasses)
                deletedClassesJson.put(k, v)
            val deletedResultsJson = JSONObject(); for ((k, v) in deletedResults)
                deletedResultsJson.put(k, v)
            // Uses the same classes/results nesting that load expects.
            fDeleted().writeText(JSONObject()
                .put("classes", deletedClassesJson)
                .put("results", deletedResultsJson)
                .toString())
        }
    }

    /** 单调递增的本地时间（秒）：取当前时间，且至少比 old 大 1。 */
    fun nextTs(old: Long = 0L): Long =
        maxOf(System.currentTimeMillis() / 1000, old + 1)

    // ---- 账号 ----

    fun createAccount(u: String, p: String) { user = u; pass = p; save() }
    /**
     * Compares against the values in memory, so load must run first for a stored account to match.
     */
    fun checkAccount(u: String, p: String) = u == user && p == pass

    // ---- 班级 ----

    fun addClass(name: String): Klass {
        // New ids are one above the current highest, so a removed top id is reused: with ids 1, 2,
        // 3 and class 3 deleted, the next id is 3.
        val id = (classes.maxOfOrNull { it.id } ?: 0L) + 1
        val ts = nextTs()
        // rebuilt starts true for classes made locally; the upsert paths set it back to false.
        val k = Klass(id, name, updated = ts, rosterUpdated = ts, rebuilt = true)
        classes.add(k); save(); return k
    }

    /** 规范化班号：去首尾空白，须为 1~99 的整数，否则返回 null。
     *  建班、改班与云端键共用，保证同一班号得到同一结果。 */
    fun normNo(raw: String): String? {
        // Worked cases: " 7 " gives "07", "007" gives "07", "100", "-3" and "abc" give null.
        val ds = raw.trim()
        if (ds.isEmpty()) return null
        val n = ds.toIntOrNull() ?: return null
        // Zero-padding makes "7" and "07" compare equal wherever normalized numbers are matched.
        return if (n in 1..99) String.format("%02d", n) else null
    }

    /** 按「级+班」建班：级+班唯一，级别或班号无效、或重复时返回 null。班名由级+班拼出。 */
    fun addClass(grade: Int, no: String): Klass? {
        // A grade of zero or below is rejected before the number is checked.
        if (grade <= 0) return null                       // 级别为必填
        val n = normNo(no) ?: return null                 // 级+班的唯一身份键
        // The stored number is normalized too, so an older "7" still blocks a new "07".
        if (classes.any { it.grade == grade && normNo(it.no) == n }) return null // 重复
        // Removing the tombstone and passing its time to nextTs puts the new stamps after the
        // deletion: deleted at 900 with the clock at 850 gives ts 901.
        val previousDelete = deletedClasses.remove("$grade|$n") ?: 0L
        val id = (classes.maxOfOrNull { it.id } ?: 0L) + 1
        val ts = nextTs(previousDelete)
        val k = Klass(id, "", grade = grade, no = n,
            updated = ts, rosterUpdated = ts, rebuilt = true)
        // name is filled only after grade and no are set, since label() is called on the finished
        // object.
        k.name = k.label(); classes.add(k); save(); return k
    }

    /** 改班级的级+班（班名随之自动更新）；新身份与他班撞 → false。 */
    fun renameClass(k: Klass, grade: Int, no: String): Boolean {
        if (grade <= 0) return false                      // 级别必填
        val n = normNo(no) ?: return false
        // The class itself is excluded, so keeping the same grade and number succeeds.
        if (classes.any { it.id != k.id && it.grade == grade && normNo(it.no) == n })
            return false                                  // 新级+班已有他班
        k.grade = grade; k.no = n
        k.name = k.label()                                // 班名由级+班自动取得
        // nextTs keeps the stamp rising even if the clock lags: updated 500 with clock 400 gives
        // 501, with clock 900 gives 900.
        k.updated = nextTs(k.updated)
        save(); return true
    }

    /** 云端同步落地：按级+班（级别无效时按班名）找到已有班级并合并名单与时间，找不到则新建。 */
    fun upsertClass(
        year: Int,
        no: String,
        fallbackName: String,
        roster: List<Student>,
        updated: Long = 0,
        rosterUpdated: Long = 0,
        rosterCleared: Boolean = false,
    ): Klass {
        // A null result here sends the call down the name-based fallback below.
        val n = normNo(no)
        if (year > 0 && n != null) {
            // An incoming class drops any local tombstone for the same grade|no key.
            deletedClasses.remove("$year|$n")
            val existing = classes.firstOrNull { it.grade == year && normNo(it.no) == n }
            if (existing != null) {
                // resetSource means the remote side sent a roster stamp; unstamped remote rosters
                // win only against unstamped local ones.
                val resetSource = rosterUpdated > 0
                // 远端名单是否覆盖本地名单
                val takeRemote = when {
                    // An empty remote roster replaces the local one only as an explicit, newer
                    // clearing: cleared at 50 against local 40 is taken; an unstamped empty roster
                    // never is.
                    roster.isEmpty() -> rosterCleared &&
                        resetSource && rosterUpdated > existing.rosterUpdated
                    // Local roster empty: take the remote one unless the local emptiness is a
                    // clearing stamped later, e.g. local cleared at 60 against remote 50 is kept.
                    existing.roster.isEmpty() -> !existing.rosterCleared ||
                        existing.rosterUpdated <= rosterUpdated
                    // Both sides have names: a strictly newer remote stamp wins and ties keep
                    // local; without a remote stamp, local wins unless its own stamp is still 0.
                    resetSource -> rosterUpdated > existing.rosterUpdated
                    else -> existing.rosterUpdated <= 0L
                }
                if (takeRemote) {
                    existing.roster.clear(); existing.roster.addAll(roster)
                    // The cleared flag survives only when the adopted roster is empty.
                    existing.rosterCleared = roster.isEmpty() && rosterCleared
                    // If local empty and unstamped-newer (e.g. local 70, remote 50) was
                    // overridden, the stamp becomes nextTs(70), at least 71, so it still moves
                    // forward.
                    if (resetSource) {
                        // 远端时间不晚于本地时，用本地逻辑时间递增
                        existing.rosterUpdated = if (rosterUpdated > existing.rosterUpdated)
                            rosterUpdated else nextTs(existing.rosterUpdated)
                    }
                }
                // updated only ever moves forward here.
                if (updated > existing.updated) existing.updated = updated
                existing.rebuilt = false
                save(); return existing
            }
            // The !! holds because year is positive, n is already normalized and the lookup above
            // found no class with this grade and number.
            val k = addClass(year, n)!!
            k.roster.addAll(roster)
            // Overwrites the stamps addClass generated with the remote values, including 0 when
            // the remote sent none.
            k.updated = updated
            k.rosterUpdated = rosterUpdated
            k.rosterCleared = roster.isEmpty() && rosterCleared
            k.rebuilt = false
            save(); return k
        }
        // Fallback matching looks only at classes without a valid grade and needs an exact name
        // match.
        classes.firstOrNull { it.grade <= 0 && it.name == fallbackName }?.let { k ->
            val resetSource = rosterUpdated > 0
            val takeRemote = when {
                roster.isEmpty() -> rosterCleared &&
                    resetSource && rosterUpdated > k.rosterUpdated
                k.roster.isEmpty() -> !k.rosterCleared || k.rosterUpdated <= rosterUpdated
                resetSource -> rosterUpdated > k.rosterUpdated
                else -> k.rosterUpdated <= 0L
            }
            if (takeRemote) {
                k.roster.clear(); k.roster.addAll(roster)
                k.rosterCleared = roster.isEmpty() && rosterCleared
                if (resetSource)
                    k.rosterUpdated = if (rosterUpdated > k.rosterUpdated) rosterUpdated
                    else nextTs(k.rosterUpdated)
            }
            if (updated > k.updated) k.updated = updated
            k.rebuilt = false
            save(); return k
        }
        val k = addClass(fallbackName.ifEmpty { "" })
        k.roster.addAll(roster)
        k.updated = updated
        k.rosterUpdated = rosterUpdated
        k.rosterCleared = roster.isEmpty() && rosterCleared
        k.rebuilt = false
        save(); return k
    }

    /** 云端同步落地：已有同班同名考试则合并更新并返回 false；否则新建并返回 true。 */
    fun upsertExam(
        classId: Long,
        name: String,
        layout: String,
        updated: Long = 0,
        contentUpdated: Long = 0,
        subject: String = "",
        grade: String = "",
        kind: String = "",
        date: String = "",
    ): Boolean {
        // Matching is by class and exact name, so a locally renamed exam does not match a remote
        // one that still has its old name.
        val existing = exams.firstOrNull { it.classId == classId && it.name == name }
        if (existing != null) {
            var changed = false
            // The layout is replaced only when the remote content stamp is strictly newer.
            if (contentUpdated > existing.contentUpdated) {
                existing.layoutText = layout
                existing.contentUpdated = contentUpdated
                changed = true
            }
            // 元数据：传入值非空且与本地不同即覆盖
            if (subject.isNotEmpty() && existing.subject != subject) {
                existing.subject = subject; changed = true
            }
            if (grade.isNotEmpty() && existing.grade != grade) {
                existing.grade = grade; changed = true
            }
            if (kind.isNotEmpty() && existing.kind != kind) {
                existing.kind = kind; changed = true
            }
            if (date.isNotEmpty() && existing.date != date) {
                existing.date = date; changed = true
            }
            // A change to updated or rebuilt alone does not call save; it reaches disk with the
            // next save.
            if (updated > existing.updated) existing.updated = updated
            existing.rebuilt = false
            if (changed) save()
            return false
        }
        // now is taken before addExam, which stamps the exam on its own first.
        val now = nextTs()
        val e = addExam(classId, name, layout, subject, grade, kind, date)
        // Zero stamps are replaced: (0, 0) gives both now; (500, 0) gives updated 500 and
        // contentUpdated 500.
        e.updated = updated.takeIf { it > 0 } ?: now
        e.contentUpdated = contentUpdated.takeIf { it > 0 } ?: e.updated
        e.rebuilt = false
        save()
        return true
    }

    fun deleteClass(k: Klass) {
        // Classes without a valid grade and number get no tombstone.
        val key = cloudKey(k)
        if (key.isNotEmpty()) deletedClasses[key] = System.currentTimeMillis() / 1000
        classes.removeAll { it.id == k.id }
        // 连带删除其考试 + 对应成绩（含主观题）
        val eids = exams.filter { it.classId == k.id }.map { it.id }.toSet()
        exams.removeAll { it.classId == k.id }
        records.removeAll { it.examId in eids }
        // 键是 examId|sid；不能按“包含 ex.id”删除，否则考试 1 会误删考试 10/11 的分册图
        subj.keys.removeAll { it.substringBefore('|').toLongOrNull() in eids }
        // Keys whose prefix is not a number give null, which is never in eids, so they are kept.
        subjUp.keys.removeAll { it.substringBefore('|').toLongOrNull() in eids }
        save()
    }

    /** 班级的云端身份键（级|班），也用作成绩墓碑键的前缀；级别或班号无效时返回空串。 */
    fun cloudKey(k: Klass): String {
        // Example: grade 3 with no "7" yields "3|07".
        if (k.grade <= 0) return ""
        val n = normNo(k.no) ?: return ""
        return "${k.grade}|$n"
    }

    /**
     * An unknown id gives an empty label instead of null.
     */
    fun klassLabel(id: Long) = klass(id)?.label() ?: ""
    fun klass(id: Long) = classes.firstOrNull { it.id == id }

    /** 导入班级花名册（每行学号与姓名，学号须为数字）。覆盖式导入，返回导入人数。 */
    fun importRoster(klassId: Long, text: String): Int {
        // An unknown class leaves everything unchanged and reports 0.
        val k = klass(klassId) ?: return 0
        val list = ArrayList<Student>()
        // Splitting on both \n and \r handles CRLF text; the empty pieces this creates are
        // skipped.
        for (line in text.split('\n', '\r')) {
            val t = line.trim(); if (t.isEmpty()) continue
            // ASCII comma, full-width comma, tab and space all separate fields; only the first two
            // non-empty fields are used, so a name containing a space is cut at it.
            val parts = t.split(',', '，', '\t', ' ').map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.size < 2) continue
            val a = parts[0]; val b = parts[1]
            // Whichever of the first two fields is all digits is the student number; if neither
            // is, the second field is chosen and then rejected by the digit check below.
            val sid = if (a.all { it.isDigit() }) a else b
            val name = if (a.all { it.isDigit() }) b else a
            if (sid == "" || name == "") continue
            if (sid.all { it.isDigit() }) list.add(Student(sid, name))
        }
        // An import with no valid lines never empties an existing roster.
        if (list.isEmpty()) return 0
        // A successful import replaces the whole roster rather than merging.
        k.roster.clear(); k.roster.addAll(list)
        k.rosterCleared = false
        // Both stamps rise, so the upsert logic treats this roster as the latest.
        k.rosterUpdated = nextTs(k.rosterUpdated)
        k.updated = nextTs(k.updated)
        save(); return list.size
    }

    /** 学号 → 姓名（花名册没有则 null） */
    fun nameOf(classId: Long, sid: String): String? =
        klass(classId)?.roster?.firstOrNull { it.sid == sid }?.name

    /** 手动加一个学生（花名册）｜ 返回 null=成功；返回非 null 的字符串=错误提示（学号须为数字、重复、空）。
     *  与导入共用 roster，改动同样更新 rosterUpdated。 */
    fun addStudent(klassId: Long, sid: String, name: String): String? {
        val k = klass(klassId) ?: return ""
        val s = sid.trim(); val n = name.trim()
        if (s.isEmpty() || n.isEmpty()) return "学号和姓名都要填"
        if (!s.all { it.isDigit() }) return "学号只能填数字"
        // The duplicate check uses the trimmed number.
        if (k.roster.any { it.sid == s }) return "学号 " + s + " 已经在名单里"
        k.roster.add(Student(s, n))
        // Sorting is by string, so "10" comes before "9".
        k.roster.sortBy { it.sid }
        // Adding a student ends any earlier cleared state.
        k.rosterCleared = false
        k.rosterUpdated = nextTs(k.rosterUpdated)
        k.updated = nextTs(k.updated)
        save(); return null
    }

    /** 改名（花名册 roster 由整块写回 JSON，改 name 后 save 即持久） */
    fun renameStudent(klassId: Long, sid: String, name: String): Boolean {
        val k = klass(klassId) ?: return false
        val n = name.trim(); if (n.isEmpty()) return false
        // sid is not trimmed here and must match the stored value exactly.
        val i = k.roster.indexOfFirst { it.sid == sid }
        if (i < 0) return false
        k.roster[i] = Student(sid, n)
        k.rosterUpdated = nextTs(k.rosterUpdated)
        k.updated = nextTs(k.updated)
        save(); return true
    }

    fun removeStudent(klassId: Long, sid: String) {
        val k = klass(klassId) ?: return
        val before = k.roster.size
        k.roster.removeAll { it.sid == sid }
        // Stamps and save happen only if something was removed; removing the last student marks
        // the roster cleared, which upsertClass uses to resist refilling it with an older remote
        // roster.
        if (k.roster.size != before) {
            k.rosterCleared = k.roster.isEmpty()
            k.rosterUpdated = nextTs(k.rosterUpdated)
            k.updated = nextTs(k.updated)
            save()
        }
    }

    // ---- 主观题答题图片 ----

    fun subjKey(examId: Long, sid: String) = "$examId|$sid"

    /** 图片目录：私有数据目录下的 subj 子目录（不存在则创建）。 */
    fun subjDir(): File = File(dir, "subj").also { it.mkdirs() }

    /**
     * toList returns a copy, so callers cannot change the stored list through it.
     */
    fun subjOf(examId: Long, sid: String): List<String> =
        subj[subjKey(examId, sid)]?.toList() ?: emptyList()

    /** 追加一张已落盘的图片路径。 */
    fun addSubj(examId: Long, sid: String, path: String) {
        // Paths are appended without a duplicate check, so adding the same path twice stores it
        // twice.
        subj.getOrPut(subjKey(examId, sid)) { ArrayList() }.add(path)
        save()
    }
    /**
     * Drops the whole path list for this exam and student in one step.
     */
    fun clearSubj(examId: Long, sid: String) { subj.remove(subjKey(examId, sid)); save() }
    /** 该场考试已拍图的学生数（表头统计用） */
    fun subjCount(examId: Long) = subj.keys.count { it.substringBefore('|') == examId.toString() }

    // ---- 考试 ----

    fun addExam(classId: Long, name: String, layout: String,
                subject: String = "", grade: String = "", kind: String = "", date: String = ""): Exam {
        // Same highest-plus-one id scheme as classes, so a removed top exam id can be reused.
        val id = (exams.maxOfOrNull { it.id } ?: 0L) + 1
        val ts = nextTs()
        // Arguments are positional: updated and contentUpdated both get ts, and rebuilt starts
        // true.
        val e = Exam(id, classId, name, layout, subject, grade, kind, date, ts, ts, true)
        exams.add(e); save(); return e
    }

    /** 在该班级内挑一个未占用的考试名：原名未占用则原样返回，否则追加从 2 起的序号。 */
    fun uniqueExamName(classId: Long, source: String): String {
        val now = source.trim().ifEmpty { "" }
        // Names are compared exactly, within this class only.
        val names = examsOf(classId).map { it.name }.toSet()
        if (now !in names) return now
        val stem = now.replace(Regex(""), "")
            .ifEmpty { now }
        // Counts up from 2 until the built name is free among the class's names.
        var n = 2
        while ((stem + "" + n + "") in names) n++
        return stem + "" + n + ""
    }

    /** 改考试名（成绩引用 examId，不受影响）；重名返回 false */
    fun renameExam(e: Exam, newName: String): Boolean {
        // The trimmed name is used; an empty or unchanged name returns false with nothing saved.
        val n = newName.trim()
        if (n.isEmpty() || n == e.name) return false
        if (exams.any { it.classId == e.classId && it.id != e.id && it.name == n }) return false
        // A result tombstone is recorded under the old name, keyed by the class's cloudKey and the
        // old exam name.
        classes.firstOrNull { it.id == e.classId }?.let { klass ->
            val key = cloudKey(klass)
            if (key.isNotEmpty()) deletedResults["$key|${e.name}"] =
                System.currentTimeMillis() / 1000
        }
        e.name = n
        e.updated = nextTs(e.updated)
        // The rename marks the exam rebuilt, as addExam does for new ones.
        e.rebuilt = true
        save(); return true
    }
    fun examsOf(classId: Long) = exams.filter { it.classId == classId }
    fun exam(id: Long) = exams.firstOrNull { it.id == id }
    /**
     * A layout that fails to parse gives null instead of throwing.
     */
    fun sheetOf(e: Exam): AnswerSheet? = runCatching { AnswerSheet.parse(e.layoutText) }.getOrNull()

    /** 校对改正：写一题的正确答案（逐字符存为选项数组）；
     *  可同时改本题分数与多选判定规则。 */
    fun setItemAnswer(e: Exam, index: Int, answer: String, score: Double?, multiRule: String? = null) {
        // Any JSON failure is swallowed, and then nothing is changed or saved.
        runCatching {
            val o = JSONObject(e.layoutText)
            // runCatching is inline, so this return leaves setItemAnswer itself.
            val items = o.optJSONArray("items") ?: return
            // An out-of-range index is ignored.
            if (index !in 0 until items.length()) return
            val it = items.getJSONObject(index)
            // "AB" becomes ["A","B"]; an empty answer stores an empty array.
            val arr = JSONArray(); for (ch in answer) arr.put(ch.toString())  // 逐字符：每个选项一格
            it.put("answers", arr)
            // A null score or rule leaves the stored value as it is.
            if (score != null) it.put("score", score)
            if (multiRule != null) it.put("multiRule", multiRule)
            e.layoutText = o.toString()
            // Bumping contentUpdated is what lets upsertExam on another device accept this layout
            // as newer.
            e.contentUpdated = nextTs(e.contentUpdated)
            e.updated = nextTs(e.updated)
            save()
        }
    }

    /** 按题号修改一题的知识点。 */
    fun setItemKp(e: Exam, no: Int, kp: String) {
        runCatching {
            val o = JSONObject(e.layoutText)
            val items = o.optJSONArray("items") ?: return
            for (i in 0 until items.length()) {
                val it = items.getJSONObject(i)
                // Items without a number fall back to their 1-based position; only the first match
                // is changed.
                if (it.optInt("no", i + 1) == no) {
                    it.put("kp", kp.trim())
                    e.layoutText = o.toString()
                    e.contentUpdated = nextTs(e.contentUpdated)
                    e.updated = nextTs(e.updated)
                    save()
                    return
                }
            }
        }
    }

    // ---- 成绩 ----

    fun recsOf(examId: Long) = records.filter { it.examId == examId }

    /** 该生该次是否已有成绩。 */
    fun hasRecord(examId: Long, sid: String) = records.any { it.examId == examId && it.sid == sid }

    /** 该生该次的成绩，无则 null。 */
    fun recOf(examId: Long, sid: String) = records.firstOrNull { it.examId == examId && it.sid == sid }

    /** 同 examId+sid 覆盖（新成绩顶替旧成绩）。 */
    fun setRecord(r: Record) {
        // After this call there is at most one record per exam and student.
        records.removeAll { it.examId == r.examId && it.sid == r.sid }
        records.add(r); save()
    }

    // ---- 导出 ----

    /** 导出 CSV（学号,姓名,得分,满分,得分率,错题号）到外部应用文件目录（取不到则用数据目录），返回文件。 */
    @Throws(IOException::class)
    fun exportCsv(e: Exam): File {
        val k = klass(e.classId)
        // Falls back to the private data directory when no context is set or the external
        // directory is unavailable.
        val base = ctx?.getExternalFilesDir(null) ?: dir
        // Slashes are replaced so the name stays one path segment, and the millisecond suffix
        // keeps earlier exports from being overwritten.
        val out = File(base, "${e.name.replace("/", "_")}_${System.currentTimeMillis()}.csv")
        // If several records share a sid, the last one in the list is used.
        val rec = recsOf(e.id).associateBy { it.sid }
        val sb = StringBuilder("学号,姓名,得分,满分,得分率,错题号\n")
        // Rows follow roster order, so records for students not on the roster are left out; an
        // unknown class yields only the header row.
        k?.roster?.forEach { s ->
            val r = rec[s.sid]
            // A name with a comma, quote or line break is quoted, so it stays in its own column.
            val name = if (s.name.any { it in ",\"\n" }) "\"" + s.name.replace("\"", "\"\"") + "\"" else s.name
            if (r == null) {
                // A student without a record gets a row whose score columns are all empty.
                sb.append("${s.sid},$name,,,,\n")
            } else {
                // Rate is a percentage: 45 of 60 gives 75.0; a full mark of 0 gives 0.0 instead of
                // dividing by zero.
                val rate = if (r.full > 0.0) 100 * (r.score / r.full) else 0.0
                // Wrong item numbers are joined with spaces, so they stay in a single CSV column.
                sb.append("${s.sid},$name,${fmt(r.score)},${fmt(r.full)},${String.format("%.1f", rate)}," +
                    "${r.wrong.joinToString(" ")}\n")
            }
        }
        // An IOException from the write propagates to the caller, as declared.
        out.writeText(sb.toString())
        return out
    }

    /**
     * Whole values drop the fraction: 90.0 prints "90", while 87.5 prints "87.5".
     */
    fun fmt(v: Double) = if (v == v.toLong().toDouble()) v.toLong().toString() else String.format("%.1f", v)

    /** 同步成功后清脏。 */
    fun clearDirty() { dirty = false }
}
