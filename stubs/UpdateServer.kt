/*
 * Stand-in for the app's update source that Updater reads (not the real one, which is not reachable
 * here). It serves a real file as the install package, and version.json made from that file (size
 * and md5 taken when it starts) and the version it is told, at /86/version.json (main source) and
 * /mirror/version.json (fallback); /86/ is the update page. With mainDown the main source answers 503.
 * Start: see README ("Stand-ins"); point the app at it with the three mark86.update.* settings.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

class UpdateServer(port: Int = 0, val apk: File, code: Int, version: String, notes: String = "", var mainDown: Boolean = false) {
    private val size = apk.length()
    private val md5 = MessageDigest.getInstance("MD5").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }

    val server: HttpServer = serve(port, mapOf(
        "/86/version.json" to { _ -> if (mainDown) fail(503, "down") else info() },
        "/mirror/version.json" to { _ -> info() },
        "/86/app.apk" to { _ -> Reply(200, apk.readBytes(), "application/vnd.android.package-archive") },
        "/86/" to { _ -> Reply(200, "<html><body>86扫卷 更新</body></html>".toByteArray(), "text/html; charset=utf-8") },
    ))
    val base get() = "http://127.0.0.1:${server.address.port}"

    private val json = JSONObject().put("versionCode", code).put("version", version).put("size", size)
        .put("md5", md5).put("notes", notes)

    private fun info() = ok(JSONObject(json.toString()).put("url", "$base/86/app.apk"))
}

fun main(args: Array<String>) {
    val s = UpdateServer(args[0].toInt(), File(args[1]), args[2].toInt(), args[3], args.getOrElse(4) { "" })
    println("update stand-in at ${s.base}/86/version.json (fallback ${s.base}/mirror/version.json)")
}
