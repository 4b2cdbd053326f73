/*
 * Stand-in support: the small HTTP plumbing that the stand-in servers in stubs/ share (JDK's
 * HttpServer on 127.0.0.1, JSON in and out with org.json). Not part of the app.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress

/** A reply: HTTP status and body bytes. */
class Reply(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8") {
    constructor(code: Int, json: JSONObject) : this(code, json.toString().toByteArray())
}

fun ok(json: JSONObject) = Reply(200, json)

/** An error reply whose "detail" carries [detail] (a code string or a message). */
fun fail(code: Int, detail: Any) = Reply(code, JSONObject().put("detail", detail))

/** Starts a server on 127.0.0.1:[port] (0 = any free port); each path maps to its handler. */
fun serve(port: Int, routes: Map<String, (HttpExchange) -> Reply>): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    for ((path, handler) in routes) server.createContext(path) { ex ->
        val r = try { handler(ex) } catch (e: Exception) { fail(400, e.message ?: "bad request") }
        ex.responseHeaders.add("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        ex.responseBody.use { it.write(r.body) }
    }
    server.start()
    return server
}

fun HttpExchange.json(): JSONObject = JSONObject(requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
