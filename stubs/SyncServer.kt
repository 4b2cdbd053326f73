/*
 * Stand-in for the desktop side's sync service that CloudSync talks to (not the real service, which
 * is not reachable here). POST /login trades user and password for a token; POST /local/db merges
 * the uploaded db into the one it keeps (classes and templates by key and update time, result rows
 * by newer ts, deletion maps by latest time) and answers the merged whole; POST /local/file keeps
 * the bytes and answers an id. It can start from a JSON file: {"users": {name: password}, "db": {...}}.
 * Start: see README ("Stand-ins"); point the app at it with -Dmark86.sync.base=http://127.0.0.1:PORT
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

class SyncServer(port: Int = 0, seed: JSONObject = JSONObject()) {
    val users = HashMap<String, String>()
    val tokens = HashSet<String>()
    val files = HashMap<String, ByteArray>()
    var db: JSONObject = seed.optJSONObject("db") ?: JSONObject()

    init { seed.optJSONObject("users")?.let { u -> for (k in u.keys()) users[k] = u.getString(k) } }

    val server: HttpServer = serve(port, mapOf(
        "/login" to { ex -> synchronized(this) { login(ex.json()) } },
        "/local/db" to { ex -> synchronized(this) { authed(ex) { merge(ex.json().optJSONObject("db") ?: JSONObject()); ok(JSONObject().put("db", db)) } } },
        "/local/file" to { ex -> synchronized(this) { authed(ex) { upload(ex) } } },
    ))
    val base get() = "http://127.0.0.1:${server.address.port}"

    private fun login(b: JSONObject): Reply {
        val user = b.optString("username")
        if (user.isEmpty() || users[user] != b.optString("password")) return fail(401, "账号或密码不对")
        val t = UUID.randomUUID().toString(); tokens += t
        return ok(JSONObject().put("token", t))
    }

    private fun authed(ex: HttpExchange, then: () -> Reply): Reply =
        if (ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") in tokens) then()
        else fail(401, "登录已过期")

    private fun upload(ex: HttpExchange): Reply {
        val id = "f${files.size + 1}"
        files[id] = ex.requestBody.readBytes()
        return ok(JSONObject().put("id", id).put("name", ex.requestURI.query?.substringAfter("name=") ?: ""))
    }

    private fun JSONObject.obj(key: String): JSONObject = optJSONObject(key) ?: JSONObject().also { put(key, it) }

    private fun merge(up: JSONObject) {
        val classes = db.obj("classes")
        up.optJSONObject("classes")?.let { inc ->
            for (k in inc.keys()) {
                val n = inc.getJSONObject(k); val o = classes.optJSONObject(k)
                val (newer, older) = if (o == null || n.optLong("updated") > o.optLong("updated")) n to o else o to n
                // the roster goes with its own update time
                if (older != null && older.optLong("rosterUpdated") > newer.optLong("rosterUpdated"))
                    for (f in listOf("students", "rosterUpdated", "rosterCleared")) newer.put(f, older.opt(f))
                classes.put(k, newer)
            }
        }
        val tpl = LinkedHashMap<String, JSONObject>()
        for (arr in listOf(db.optJSONArray("templates"), up.optJSONArray("templates"))) if (arr != null)
            for (i in 0 until arr.length()) {
                val t = arr.getJSONObject(i); val key = t.optString("classKey") + "|" + t.optString("name")
                val o = tpl[key]
                if (o == null || t.optLong("updated") > o.optLong("updated")) tpl[key] = t
            }
        val results = db.obj("results")
        up.optJSONObject("results")?.let { inc ->
            for (k in inc.keys()) {
                val n = inc.getJSONObject(k); val o = results.optJSONObject(k)
                if (o == null) { results.put(k, n); continue }
                val rows = o.obj("rows"); val nr = n.optJSONObject("rows") ?: JSONObject()
                for (sid in nr.keys()) if (nr.getJSONObject(sid).optLong("ts") > (rows.optJSONObject(sid)?.optLong("ts") ?: -1)) rows.put(sid, nr.get(sid))
                o.put("meta", n.opt("meta"))
            }
        }
        val deleted = db.obj("deleted")
        for (part in listOf("classes", "results")) {
            val kept = deleted.obj(part); val inc = up.optJSONObject("deleted")?.optJSONObject(part) ?: continue
            for (k in inc.keys()) kept.put(k, maxOf(kept.optLong(k), inc.optLong(k)))
        }
        // what was deleted after its last change goes
        val dc = deleted.obj("classes"); val dr = deleted.obj("results")
        for (k in dc.keys()) if ((classes.optJSONObject(k)?.optLong("updated") ?: Long.MAX_VALUE) < dc.optLong(k)) classes.remove(k)
        for (k in dr.keys()) {
            if ((results.optJSONObject(k)?.optJSONObject("meta")?.optLong("ts") ?: Long.MAX_VALUE) <= dr.optLong(k)) results.remove(k)
            if ((tpl[k]?.optLong("updated") ?: Long.MAX_VALUE) <= dr.optLong(k)) tpl.remove(k)
        }
        db.put("templates", JSONArray(tpl.values))
    }
}

fun main(args: Array<String>) {
    val seed = args.getOrNull(1)?.let { JSONObject(File(it).readText()) } ?: JSONObject()
    val s = SyncServer(args.firstOrNull()?.toInt() ?: 8082, seed)
    println("sync stand-in at ${s.base}, users ${s.users.keys}")
}
