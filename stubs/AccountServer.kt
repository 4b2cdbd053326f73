/*
 * Stand-in for the sign-in service that Account talks to (not the real service, which is not
 * reachable here). It keeps accounts in memory, answers the five POST paths under /auth with the
 * fields Account reads, and prints each mailed code instead of sending mail.
 * Start: see README ("Stand-ins"); point the app at it with -Dmark86.account.base=http://127.0.0.1:PORT
 */
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.security.SecureRandom
import java.util.UUID

class AccountServer(port: Int = 0) {
    private class Acct(var password: String, var verified: Boolean = false, var code: String = "", var codeAt: Long = 0)

    private val accounts = HashMap<String, Acct>()
    private val random = SecureRandom()
    /** The last code mailed to each address, as the mail would carry it. */
    val mailed = HashMap<String, String>()

    val server: HttpServer = serve(port, mapOf(
        "/auth/register" to { ex -> synchronized(this) { register(ex.json()) } },
        "/auth/verify" to { ex -> synchronized(this) { verify(ex.json()) } },
        "/auth/login" to { ex -> synchronized(this) { login(ex.json()) } },
        "/auth/reset/request" to { ex -> synchronized(this) { resetRequest(ex.json()) } },
        "/auth/reset/confirm" to { ex -> synchronized(this) { resetConfirm(ex.json()) } },
    ))
    val base get() = "http://127.0.0.1:${server.address.port}"

    private fun err(code: String) = fail(if (code == "account_not_found") 404 else 400, JSONObject().put("code", code))

    private fun mail(email: String, a: Acct) {
        a.code = "%06d".format(random.nextInt(1_000_000)); a.codeAt = System.currentTimeMillis()
        mailed[email] = a.code
        println("[account stand-in] code for $email: ${a.code}")
    }

    /** A code is good for 5 minutes and for one use. */
    private fun codeOk(a: Acct, code: String) =
        a.code.isNotEmpty() && a.code == code && System.currentTimeMillis() - a.codeAt <= 5 * 60_000

    private fun register(b: JSONObject): Reply {
        val email = b.optString("email").trim().lowercase(); val pwd = b.optString("password")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) return err("email_invalid")
        if (pwd.length < 6) return err("password_too_short")
        if (accounts[email]?.verified == true) return err("account_exists")
        val a = Acct(pwd); accounts[email] = a; mail(email, a)
        return ok(JSONObject().put("message", "验证码已发到 $email"))
    }

    private fun verify(b: JSONObject): Reply {
        val email = b.optString("email").trim().lowercase()
        val a = accounts[email] ?: return err("account_not_found")
        if (!codeOk(a, b.optString("code").trim())) return err("code_invalid")
        a.verified = true; a.code = ""
        return ok(JSONObject().put("message", "邮箱已验证，可以登录了").put("email", email))
    }

    private fun login(b: JSONObject): Reply {
        val email = b.optString("email").trim().lowercase()
        val a = accounts[email] ?: return err("account_not_found")
        if (!a.verified) return err("email_not_verified")
        if (a.password != b.optString("password")) return err("password_wrong")
        return ok(JSONObject().put("message", "已登录").put("client_token", UUID.randomUUID().toString())
            .put("uid", "u" + (email.hashCode().toLong() and 0xffffff)).put("email", email))
    }

    private fun resetRequest(b: JSONObject): Reply {
        val email = b.optString("email").trim().lowercase()
        val a = accounts[email] ?: return err("account_not_found")
        mail(email, a)
        return ok(JSONObject().put("message", "重置验证码已发到 $email"))
    }

    private fun resetConfirm(b: JSONObject): Reply {
        val email = b.optString("email").trim().lowercase(); val pwd = b.optString("password")
        val a = accounts[email] ?: return err("account_not_found")
        if (!codeOk(a, b.optString("code").trim())) return err("code_invalid")
        if (pwd.length < 6) return err("password_too_short")
        a.password = pwd; a.verified = true; a.code = ""
        return ok(JSONObject().put("message", "密码已重设，用新密码登录"))
    }
}

fun main(args: Array<String>) {
    val s = AccountServer(args.firstOrNull()?.toInt() ?: 8081)
    println("account stand-in at ${s.base}")
}
