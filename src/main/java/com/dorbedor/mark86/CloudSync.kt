/*
 * Synchronizes the local class, answer-sheet and score data with a remote service using JSON over
 * HTTP. sync is the entry point. It may first log in to get a bearer token. push then serializes
 * the whole Db and POSTs it, and the response carries the cloud's merged database, which apply
 * folds back into Db. Upload always comes before merge, so a failed upload pulls nothing. push and
 * apply share Db's cloudKey mapping and its tables of deletion timestamps, which decide what is
 * sent, removed or restored.
 */
package com.dorbedor.mark86

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/** 与云端同步本机工作数据：先上传本机数据，再把云端返回的数据并进本机。 */
object CloudSync {
    /**
     * Prefix joined to every request path in conn; all endpoints hang off this one base.
     */
    val BASE: String = System.getProperty("mark86.sync.base", "https://sync.example")
    /**
     * Result shown to the user: success flag, message, the token the caller should keep, and
     * change counts copied from Stats.
     */
    class Out(val ok: Boolean, val msg: String = "", val token: String = "",
              val classes: Int = 0, val exams: Int = 0, val students: Int = 0, val scores: Int = 0,
              val removed: Int = 0)

    /**
     * Builds a connection with an 8 s connect timeout, a 25 s read timeout and a JSON content
     * type; the Authorization header is added only for a non-empty token, so login calls this
     * without one.
     */
    private fun conn(path: String, token: String = ""): HttpURLConnection =
        (URL(BASE + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 25000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (token.isNotEmpty()) setRequestProperty("Authorization", "Bearer $token")
        }

    private fun readBody(c: HttpURLConnection): String {
        // Non-2xx replies deliver their body on errorStream, which may be null; that case yields
        // "" instead of throwing.
        val s = if (c.responseCode in 200..299) c.inputStream else c.errorStream
        return s?.bufferedReader()?.use { it.readText() } ?: ""
    }

    /**
     * Extracts the server's "detail" text from a JSON error body; a body that is not JSON or has
     * no such field gives "".
     */
    private fun detail(raw: String): String =
        runCatching { JSONObject(raw).optString("detail") }.getOrNull()?.takeIf { it.isNotEmpty() } ?: ""

    /** 用账号密码登录换取 token；失败时返回以 ! 开头的提示。 */
    fun login(user: String, pass: String): String {
        // Declared outside try so that finally can disconnect even when a step after opening the
        // connection throws.
        var c: HttpURLConnection? = null
        return try {
            c = conn("/login")
            c.requestMethod = "POST"; c.doOutput = true
            c.outputStream.use { it.write(JSONObject().put("username", user).put("password", pass)
                .toString().toByteArray()) }
            val raw = readBody(c)
            // Contract relied on by sync: a successful login returns the token, and any failure
            // returns text prefixed with "!".
            if (c.responseCode in 200..299) {
                val j = JSONObject(raw)
                // 服务器要求安全验证时，提示去电脑端登录一次
                if (j.optBoolean("need_captcha"))
                    return "!这个账号连续输错被要求安全验证：先在电脑端登录一次（会做拼图验证），再来手机同步"
                // A 2xx reply that carries no token is still reported as a failure.
                j.optString("token", "").ifEmpty { "!账号服务没有返回登录凭证" }
            } else "!" + detail(raw).ifEmpty { "登录失败（${c.responseCode}）" }
        } catch (e: Exception) {
            "!连不上服务器（${e.javaClass.simpleName}），检查手机网络"
        } finally { c?.disconnect() }
    }

    /**
     * Talks to the database endpoint and returns the parsed body (null if it is not JSON) paired
     * with the HTTP code, or -1 when an exception is thrown. A body is written only when one is
     * given.
     */
    private fun call(method: String, token: String, body: JSONObject?): Pair<JSONObject?, Int> {
        var c: HttpURLConnection? = null
        return try {
            c = conn("/local/db", token)
            c.requestMethod = method
            if (body != null) {
                c.doOutput = true
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val raw = readBody(c); val code = c.responseCode
            Pair(runCatching { JSONObject(raw) }.getOrNull(), code)
        } catch (e: Exception) { Pair(null, -1) } finally { c?.disconnect() }
    }

    /**
     * When both user and pass are non-empty, a fresh login replaces the stored token; otherwise
     * the passed token is used as-is. The Out returned on success carries tk so the caller can
     * store the new token.
     */
    fun sync(db: Db, user: String, pass: String, token: String): Out {
        // 有账号+密码就先登录换新 token
        var tk = token
        if (pass.isNotEmpty() && user.isNotEmpty()) {
            val t = login(user, pass)
            // substring(1) strips the "!" marker that login puts on failures.
            if (t.startsWith("!")) return Out(false, t.substring(1))
            tk = t
        }
        if (tk.isBlank()) return Out(false, "还没登录过云端账号，先填一次密码")
        val up = push(db, tk)
        // Merging is skipped whenever push fails, so local edits that were not uploaded cannot be
        // overwritten by older cloud data; a 401 gets its own re-login message.
        if (!up.ok) return if (up.code == 401) Out(false, "登录已过期，请重新同步一次")
            else Out(false, up.msg.ifEmpty { "本机改动没能上传，先不拉云端，免得更新的名单/答案被旧数据盖掉" })
        val remote = up.db
        // A missing or empty cloud db still counts as success. apply is not run, and the dirty
        // flag is left as it was.
        if (remote == null || remote.length() == 0) {
            return Out(true, if (up.n > 0) "本机 ${up.n} 条成绩已上传；云端还没有电脑端的班级，先在电脑上建班"
                else "云端还没有班级数据：在电脑端先建班、导名单，它会自动上传", tk, scores = up.n)
        }
        val stats = apply(db, remote)
        // The dirty flag is cleared only on this path, after a successful push and merge.
        db.save(); db.clearDirty()  // 接受云端数据后清掉脏标记
        val parts = mutableListOf<String>()
        if (stats.classes > 0) parts += "${stats.classes} 个班有更新"
        if (stats.exams > 0) parts += "${stats.exams} 场新考试"
        if (stats.scores > 0) parts += "${stats.scores} 条成绩"
        if (up.n > 0) parts += "本机上传 ${up.n} 条"
        if (stats.removed > 0) parts += "删掉 ${stats.removed} 个电脑上已删的班"
        // Worked example: 2 classes changed, 5 scores merged and 3 uploaded give "已同步：2 个班有更新 · 5
        // 条成绩 · 本机上传 3 条 · 共 N 人", where N is stats.students.
        val msg = if (parts.isEmpty()) "已和电脑端一致（${stats.students} 人），没有新东西要并"
                  else "已同步：" + parts.joinToString(" · ") + " · 共 ${stats.students} 人"
        return Out(true, msg, tk, stats.classes, stats.exams, stats.students, stats.scores, stats.removed)
    }

    /** 上传一张照片：返回云端 id，失败返回空串。 */
    private fun uploadPhoto(path: String, token: String): String {
        // A missing or zero-length file returns "" at once, which push treats as a failed upload
        // for this round.
        val f = File(path)
        if (!f.exists() || f.length() <= 0L) return ""
        var c: HttpURLConnection? = null
        return try {
            // The file name is URL-encoded into the query, and the octet-stream header replaces
            // the JSON content type set by conn.
            c = conn("/local/file?name=" + URLEncoder.encode(f.name, "UTF-8"), token)
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/octet-stream")
            // The whole file is read into memory and sent as the raw request body.
            c.outputStream.use { it.write(f.readBytes()) }
            val raw = readBody(c)
            // Any non-2xx reply, unparseable body or exception yields ""; on success the cloud id
            // comes from the "id" field.
            if (c.responseCode !in 200..299) ""
            else runCatching { JSONObject(raw).optString("id", "") }.getOrNull() ?: ""
        } catch (e: Exception) { "" } finally { c?.disconnect() }
    }

    /** push 的结果：n 为上传的成绩条数，code 为 HTTP 状态码（连不上时为 -1），db 为云端返回的数据。 */
    data class PushOut(val ok: Boolean, val n: Int, val code: Int = -1,
                       val msg: String = "", val db: JSONObject? = null)

    /** 把本机的班级、试卷模板、成绩和删除记录打包上传到云端。 */
    fun push(db: Db, token: String): PushOut {
        /**
         * Classes whose cloudKey is empty are left out here, and every later loop also skips exams
         * of such classes.
         */
        val classesObj = JSONObject()
        for (k in db.classes) {
            val ck = db.cloudKey(k); if (ck.isEmpty()) continue
            // term and school are sent empty. The grade is sent as the year plus "级", which yearOf
            // reads straight back. Leading zeros are stripped from the class number, so "03"
            // becomes 3 and a non-numeric value becomes 0, which apply's 1..99 check later skips.
            val ro = JSONObject().put("term", "").put("grade", "${k.grade}级")
                .put("no", k.no.trimStart('0').toIntOrNull() ?: 0).put("school", "")
                .put("updated", k.updated).put("rosterUpdated", k.rosterUpdated)
                .put("rosterCleared", k.rosterCleared).put("rebuilt", k.rebuilt)
            val arr = JSONArray(); for (st in k.roster) arr.put(JSONObject().put("sid", st.sid).put("name", st.name))
            ro.put("students", arr); classesObj.put(ck, ro)
        }
        /**
         * seenSheet keeps one template per class key and exam name; later exams with the same pair
         * are not sent.
         */
        val templates = JSONArray(); val seenSheet = HashSet<String>()
        for (e in db.exams) {
            val k = db.classes.firstOrNull { it.id == e.classId } ?: continue
            val ck = db.cloudKey(k); if (ck.isEmpty()) continue
            if (!seenSheet.add("$ck|${e.name}")) continue
            val sh = db.sheetOf(e) ?: continue
            val items = JSONArray()
            for (it in sh.items) {
                val ansArr = JSONArray(); val letters = it.answers
                // The answer string is split into one-character strings, so "AC" becomes
                // ["A","C"]; apply joins them back together.
                for (i in 0 until letters.length) ansArr.put(letters[i].toString())
                items.put(JSONObject().put("no", it.no).put("type", it.type).put("options", it.options)
                    .put("score", it.score).put("answers", ansArr).put("kp", it.kp))
            }
            templates.put(JSONObject().put("name", e.name).put("paper", "A4").put("double_sided", false)
                .put("classKey", ck).put("subject", e.subject).put("grade", e.grade).put("kind", e.kind)
                .put("date", e.date).put("sid_digits", sh.sidDigits)
                .put("items", items).put("updated", e.updated).put("contentUpdated", e.contentUpdated)
                .put("rebuilt", e.rebuilt))
        }
        /**
         * n counts every score row added to the payload, but it is reported only when the POST
         * succeeds.
         */
        var n = 0
        val resultsObj = JSONObject()
        for (e in db.exams) {
            val k = db.classes.firstOrNull { it.id == e.classId } ?: continue
            val ck = db.cloudKey(k); if (ck.isEmpty()) continue
            val sh = db.sheetOf(e) ?: continue
            // Exams without records produce no results entry at all.
            val recs = db.recsOf(e.id); if (recs.isEmpty()) continue
            val rows = JSONObject()
            for (r in recs) {
                val oa = JSONObject(); for ((i, it) in sh.items.withIndex()) {
                    // Answers are keyed by item number as text. With items 1..5 and only 3
                    // answers, just the keys "1", "2" and "3" are written.
                    if (i < r.answers.size) oa.put(it.no.toString(), r.answers[i])
                }
                val warr = JSONArray(); for (w in r.wrong) warr.put(w)
                val row = JSONObject().put("sid", r.sid).put("name", db.nameOf(k.id, r.sid) ?: "")
                    .put("score", r.score).put("full", r.full).put("ts", r.ts / 1000).put("src", "android")
                    .put("answers", oa).put("wrong", warr)
                // 拍摄照：传过的复用云端 id，没传过的现在上传
                val pics = db.subjOf(e.id, r.sid)
                if (pics.isNotEmpty()) {
                    val subj = JSONArray()
                    for (path in pics) {
                        // The cache key pairs exam id with path, so the same file attached under
                        // another exam is uploaded again.
                        val ikey = "${e.id}|$path"
                        val id = db.subjUp[ikey]?.takeIf { it.isNotEmpty() }
                            ?: uploadPhoto(path, token)
                        if (id.isEmpty()) continue  // 上传失败本轮不带
                        // A newly obtained id is remembered so later pushes reuse it; a failed
                        // upload leaves no entry and is retried next time.
                        db.subjUp[ikey] = id
                        subj.put(id)
                    }
                    if (subj.length() > 0) row.put("subj", subj)
                }
                rows.put(r.sid, row); n++
            }
            // Meta full is the sum of the objective item scores, count is the sheet's totalCount,
            // and ts is the newest record time in seconds.
            resultsObj.put("$ck|${e.name}", JSONObject()
                .put("meta", JSONObject().put("exam", e.name).put("classKey", ck)
                    .put("full", sh.objItems.sumOf { it.score }).put("count", sh.totalCount)
                    .put("ts", recs.maxOf { it.ts } / 1000).put("src", "android"))
                .put("rows", rows))
        }
        /**
         * Deletion maps are copied unchanged; apply compares their values against "updated"
         * timestamps.
         */
        val deletedClassesObj = JSONObject(); for ((k, v) in db.deletedClasses) deletedClassesObj.put(k, v)
        val deletedResultsObj = JSONObject(); for ((k, v) in db.deletedResults) deletedResultsObj.put(k, v)
        val dbObj = JSONObject().put("classes", classesObj)
        if (templates.length() > 0) dbObj.put("templates", templates)
        dbObj.put("results", resultsObj)
            .put("deleted", JSONObject().put("classes", deletedClassesObj).put("results", deletedResultsObj))
            .put("version", 3)
        val now = System.currentTimeMillis() / 1000
        /**
         * A single POST sends the payload together with the current time in seconds.
         */
        val (resp, code) = call("POST", token, JSONObject().put("db", dbObj).put("updated", now))
        val ok = code in 200..299
        val msg = when {
            ok -> ""
            code == 401 -> "登录已过期，请重新同步一次"
            // For other HTTP errors the server's detail text is shown when it has one, otherwise
            // the bare status code.
            code > 0 -> detail(resp?.toString() ?: "").ifEmpty { "上传失败（$code）" }
            else -> "连不上服务器，检查手机网络；本机改动还在，下次再试"
        }
        /**
         * The count is forced to 0 unless ok; db is the response's "db" object, which sync merges.
         */
        return PushOut(ok, if (ok) n else 0, code, msg, resp?.optJSONObject("db"))
    }

    data class Stats(val classes: Int = 0, val exams: Int = 0, val students: Int = 0,
                     val scores: Int = 0, val removed: Int = 0)

    /** 把云端数据并进本机并存档，返回各项变更数。 */
    fun apply(db: Db, cloud: JSONObject): Stats {
        /**
         * Stays true for the whole merge and is reset before the final save.
         */
        db.applyingCloud = true  // 合并期间标记正在应用云端数据
        val dlCls = cloud.optJSONObject("deleted")?.optJSONObject("classes")
        var removed = 0
        if (dlCls != null) {
            val cCls = cloud.optJSONObject("classes")
            val keepCls = HashSet<String>()
            // 云端删除后又更新过的班保留
            cCls?.keys()?.forEach { key ->
                val it = cCls.optJSONObject(key) ?: return@forEach
                // A class survives when its cloud updated time is at or after its deletion time.
                // Deleted at 100 and updated at 120, it is kept and the local deletion record is
                // removed; updated at 90, the local class is deleted. A missing updated counts as
                // 0.
                if (it.optLong("updated", 0) >= dlCls.optLong(key)) keepCls.add(key)
            }
            for (key in dlCls.keys()) {
                if (key in keepCls) { db.deletedClasses.remove(key); continue }
                // The local class is matched by cloudKey; removed grows only if such a class
                // exists locally.
                db.classes.firstOrNull { db.cloudKey(it) == key }?.let { db.deleteClass(it); removed++ }
            }
        }
        // 班级
        var classes = 0
        cloud.optJSONObject("classes")?.let { cls ->
            for (ck in cls.keys()) {
                val v = cls.optJSONObject(ck) ?: continue
                val term = v.optString("term", ""); val gradeTxt = v.optString("grade", "")
                // Class numbers outside 1..99, including the 0 that push sends for non-numeric
                // numbers, skip the whole entry.
                val no = v.optInt("no", 0).takeIf { it in 1..99 } ?: continue
                val grade = yearOf(term, gradeTxt)
                val roster = mutableListOf<Student>()
                v.optJSONArray("students")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val s = arr.getJSONObject(i); val sid = s.optString("sid", "").trim()
                        val name = s.optString("name", "").trim(); if (sid.isNotEmpty() && name.isNotEmpty()) roster += Student(sid, name)
                    }
                }
                // The number is padded to two digits to match local form, so 3 becomes "03". A
                // grade of 0 never matches an existing class, so such a class is always treated as
                // having no earlier roster.
                val existing = db.classes.firstOrNull { grade > 0 && it.grade == grade && it.no == "%02d".format(no) }
                val beforeRoster = existing?.roster?.map { "${it.sid}:${it.name}" }?.joinToString() ?: ""
                db.upsertClass(grade, "%02d".format(no), gradeTxt.ifEmpty { "云端班级" }, roster,
                    v.optLong("updated", 0), v.optLong("rosterUpdated", 0), v.optBoolean("rosterCleared", false))
                val afterRoster = roster.map { "${it.sid}:${it.name}" }.joinToString()
                // Only roster changes count: the ordered "sid:name" lists are compared, so
                // reordering counts as a change while other field changes do not.
                if (beforeRoster != afterRoster) classes++
            }
        }
        // 试卷
        var exams = 0
        cloud.optJSONArray("templates")?.let { tpls ->
            if (db.classes.isEmpty()) return@let
            // A parsed template. payload is the layout built by ChoiceCard.layoutJson, and aux
            // holds subject, grade, kind and date in that order, read back by index at upsertExam.
            data class IncomingExam(val classKey: String, val name: String, val payload: String, val updated: Long,
                          val contentUpdated: Long, val aux: Array<String>)
            val incoming = mutableListOf<IncomingExam>()
            for (i in 0 until tpls.length()) {
                val t = tpls.getJSONObject(i); val name = t.optString("name", "").trim().ifEmpty { "未命名试卷" }
                // 没有 sid_digits 时按 2 位
                val sidDigits = if (t.has("sid_digits")) t.optInt("sid_digits", 2) else 2
                val items = mutableListOf<SheetItem>()
                t.optJSONArray("items")?.let { arr ->
                    for (j in 0 until arr.length()) {
                        val it = arr.getJSONObject(j); val type = it.optString("type", "single")
                        // Only single and multi items are kept; a template left with none is
                        // dropped further down.
                        if (type != "single" && type != "multi") continue
                        val ans = StringBuilder(); it.optJSONArray("answers")?.let { a -> for (k in 0 until a.length()) ans.append(a.getString(k)) }
                        // Defaults: a missing item number becomes its position j+1, options 4,
                        // score 0.
                        items += SheetItem(it.optInt("no", j + 1), type, it.optInt("options", 4),
                            it.optDouble("score", 0.0), ans.toString(), it.optString("kp", ""))
                    }
                }
                if (items.isEmpty()) continue
                incoming += IncomingExam(t.optString("classKey", "").trim(), name, ChoiceCard.layoutJson(items, sidDigits, name),
                    t.optLong("updated", 0), t.optLong("contentUpdated", 0),
                    arrayOf(t.optString("subject", ""), t.optString("grade", ""),
                        t.optString("kind", ""), t.optString("date", "")))
            }
            val dlRes = cloud.optJSONObject("deleted")?.optJSONObject("results")
            val dlTpl = cloud.optJSONObject("deleted")?.optJSONObject("templates")
            for (ie in incoming) {
                // Content time is preferred; the general updated time is used only when
                // contentUpdated is 0.
                val since = if (ie.contentUpdated > 0L) ie.contentUpdated else ie.updated
                // 没有 classKey 时只在本机只有一个班的情况下归到这个班
                val targets = if (ie.classKey.isNotEmpty()) db.classes.filter { db.cloudKey(it) == ie.classKey }
                    else if (db.classes.size == 1) db.classes.toList() else emptyList()
                for (k in targets) {
                    val key = "${db.cloudKey(k)}|${ie.name}"
                    // 本机或云端在此之后删过的考试不再恢复
                    val deletedAt = maxOf(db.deletedResults[key] ?: 0L,
                        maxOf(dlRes?.optLong(key, 0) ?: 0L, dlTpl?.optLong(key, 0) ?: 0L))
                    // The newest of the local result deletion time and the cloud's result and
                    // template deletion times wins when it is at or after since. Deleted at 200
                    // with contentUpdated 150, the exam is skipped; with contentUpdated 250, it is
                    // restored.
                    if (deletedAt > 0L && deletedAt >= since) continue
                    // exams grows only when upsertExam returns true.
                    if (db.upsertExam(k.id, ie.name, ie.payload, ie.updated, ie.contentUpdated,
                            ie.aux[0], ie.aux[1], ie.aux[2], ie.aux[3])) exams++
                }
            }
        }
        // 成绩：只收比本机新的
        var scores = 0
        cloud.optJSONObject("results")?.let { rs ->
            for (key in rs.keys()) {
                val obj = rs.optJSONObject(key) ?: continue
                // The key is split into at most three pieces: the first two form the class key and
                // the rest is the exam name, so names containing "|" survive. Keys with fewer than
                // two "|" are skipped.
                val keyParts = key.split("|", limit = 3); if (keyParts.size < 3) continue
                val ck = "${keyParts[0]}|${keyParts[1]}"; val examName = keyParts[2]
                val k = db.classes.firstOrNull { db.cloudKey(it) == ck } ?: continue
                // Scores attach only to exams that exist locally, including those just added by
                // the template pass.
                val e = db.exams.firstOrNull { it.classId == k.id && it.name == examName } ?: continue
                val sh = db.sheetOf(e) ?: continue; val full = sh.objItems.sumOf { it.score }
                val rows = obj.optJSONObject("rows") ?: continue
                for (sid in rows.keys()) {
                    val row = rows.optJSONObject(sid) ?: continue
                    // The cloud time is converted from seconds to milliseconds. Ties keep the
                    // local record, and a missing ts becomes 0, so any existing local record wins.
                    val ts = row.optLong("ts", 0) * 1000
                    val local = db.recOf(e.id, sid)
                    if (local != null && local.ts >= ts) continue
                    // Answers are rebuilt in local item order by item number, with "" for items
                    // the row lacks.
                    val ansObj = row.optJSONObject("answers"); val answers = sh.items.map { ansObj?.optString(it.no.toString(), "") ?: "" }
                    val wrong = mutableListOf<Int>(); val warr = row.optJSONArray("wrong")
                    if (warr != null) for (i in 0 until warr.length()) wrong += warr.optInt(i)
                    // full is recomputed from the local sheet's objective items rather than read
                    // from the row.
                    db.setRecord(Record(e.id, sid, answers, row.optDouble("score", 0.0), full, wrong, ts))
                    scores++
                }
            }
        }
        db.applyingCloud = false
        db.save()
        /**
         * The student total covers every local class after the merge, not just the ones that
         * changed.
         */
        var st = 0; for (k in db.classes) st += k.roster.size
        return Stats(classes, exams, st, scores, removed)
    }

    /**
     * Returns a class's starting year. A four-digit run in grade wins outright, so "2023级" gives
     * 2023. Otherwise the year comes from the first four digits in term, or the current calendar
     * year if there are none, minus the grade offset: term "2024" with "初二" gives 2023. An
     * unrecognized grade gives 0.
     */
    fun yearOf(term: String, grade: String): Int {
        Regex("(\\d{4})").find(grade.trim())?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
        val y = Regex("(\\d{4})").find(term)?.groupValues?.get(1)?.toIntOrNull() ?: Calendar.getInstance().get(Calendar.YEAR)
        val g = grade.trim()
        // Senior grades use the same 0/1/2 offsets as junior grades, but only junior grades also
        // accept a leading digit 7, 8 or 9.
        return when {
            g.startsWith("初一") || g.startsWith("七年级") || g.startsWith("7") -> y
            g.startsWith("初二") || g.startsWith("八年级") || g.startsWith("8") -> y - 1
            g.startsWith("初三") || g.startsWith("九年级") || g.startsWith("9") -> y - 2
            g.startsWith("高一") -> y
            g.startsWith("高二") -> y - 1
            g.startsWith("高三") -> y - 2
            else -> 0
        }
    }
}
