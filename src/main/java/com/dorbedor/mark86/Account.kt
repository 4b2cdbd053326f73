/*
 * Sends the account actions (register, verify, login, password reset) as JSON POST requests under
 * BASE. Each public method only builds a body and calls post, which turns the outcome into an R. A
 * 2xx response gives its fields. Other responses give a Chinese message picked by friendly from
 * the error code. Exceptions are caught and returned as R(false, …) instead of thrown.
 */
package com.dorbedor.mark86

import android.content.Context
import android.provider.Settings
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 账号接口：纯 HttpURLConnection + org.json。
 * 所有方法阻塞，调用方必须在后台线程跑。
 */
object Account {
    // 系统属性 mark86.account.base 可把账号服务指到别处（如本机的替身服务）
    val BASE: String = System.getProperty("mark86.account.base", "https://api.example/yuejuan")

    /**
     * Returns "android" when ANDROID_ID is null or the lookup throws, so login always sends some
     * device string.
     */
    private fun deviceId(ctx: Context): String =
        try { Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "android" }
        catch (_: Throwable) { "android" }

    /**
     * ok is true only for a 2xx reply; on failure only msg is set and the other fields stay empty.
     */
    class R(val ok: Boolean, val msg: String = "", val token: String = "", val uid: String = "", val email: String = "")

    /** 连接出错时把异常种类带进提示 */
    private fun post(ctx: Context, path: String, body: JSONObject): R {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 15000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // errorStream may be null, in which case text becomes an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code in 200..299) {
                val j = JSONObject(text)
                // Missing keys come back as empty strings through optString.
                R(true, j.optString("message", ""), j.optString("client_token", ""),
                  j.optString("uid", ""), j.optString("email", ""))
            } else {
                // detail may be an object holding a code, or a plain string used directly as the
                // code; a body that won't parse gives an empty code.
                val detail = try { JSONObject(text).opt("detail") } catch (_: Throwable) { null }
                val codeStr = when (detail) {
                    is JSONObject -> detail.optString("code")
                    is String -> detail
                    else -> ""
                }
                R(false, friendly(codeStr, code, text))
            }
        } catch (e: Exception) {
            R(false, "连不上服务器（${e.javaClass.simpleName}），检查手机网络")
        } finally {
            // Runs on every path, including after an exception, because conn is declared outside
            // the try.
            conn?.disconnect()
        }
    }

    private fun friendly(code: String, http: Int, raw: String): String = when (code) {
        "email_invalid" -> "邮箱格式不对"
        "password_too_short" -> "密码至少 6 位"
        "password_wrong" -> "密码不对"
        "user_not_allowed" -> "这个账号没有使用权限"
        "account_exists" -> "这个邮箱已经注册过，直接登录"
        "email_not_verified" -> "邮箱还没验证，先收验证码完成验证"
        "account_not_found" -> "这个邮箱还没注册"
        "code_invalid" -> "验证码不对或已过期（5 分钟内有效）"
        else -> when {
            // Unknown codes fall back by status: 503 gives the server-busy text, while 400 gives
            // "失败（400）" plus the raw body, with the whole string cut to 80 characters.
            http >= 500 -> "服务器开小差（$http），稍后再试"
            else -> "失败（$http）${raw}".take(80)
        }
    }

    fun register(ctx: Context, email: String, pwd: String): R =
        post(ctx, "/auth/register", JSONObject().put("email", email).put("password", pwd))

    fun verify(ctx: Context, email: String, code: String): R =
        post(ctx, "/auth/verify", JSONObject().put("email", email).put("code", code))

    /**
     * Only login sends the device id.
     */
    fun login(ctx: Context, email: String, pwd: String): R =
        post(ctx, "/auth/login", JSONObject().put("email", email).put("password", pwd).put("device", deviceId(ctx)))

    fun resetRequest(ctx: Context, email: String): R =
        post(ctx, "/auth/reset/request", JSONObject().put("email", email))

    fun resetConfirm(ctx: Context, email: String, code: String, pwd: String): R =
        post(ctx, "/auth/reset/confirm", JSONObject().put("email", email).put("code", code).put("password", pwd))
}
