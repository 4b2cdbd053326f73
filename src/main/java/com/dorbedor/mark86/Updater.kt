/*
 * Checks a remote JSON manifest for a newer build, downloads the APK with progress callbacks,
 * verifies its MD5 and hands the file to the system installer. fetch tries the main endpoint, then
 * the fallback, and returns an Info whose url, size, md5 and version drive download. The File that
 * download returns is passed to install, which grants read access through FileProvider.
 * currentCode and currentName read the installed package for comparison with Info, and openPage
 * opens the update page in a browser.
 */
package com.dorbedor.mark86

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * 应用内更新：
 *   1) 读主源 version.json，失败再读备用源
 *   2) 取 versionCode / url / size / md5 / version / notes
 *   3) 下载 APK 到 getExternalFilesDir（没有则 filesDir），并校验 md5
 *   4) 通过 FileProvider 交给系统安装
 */
object Updater {

    // 先读主源，失败再退到备用源
    // 系统属性 mark86.update.main / .fallback / .page 可把三个地址指到别处（如本机的替身服务）
    private val VERSION_URL = System.getProperty("mark86.update.main", "https://updates.example/86/version.json")
    private val FALLBACK_URL = System.getProperty("mark86.update.fallback", "https://mirror.example/86/version.json")
    private val PAGE_URL = System.getProperty("mark86.update.page", "https://updates.example/86/")
    /**
     * Prefix for relative download paths in the manifest.
     */
    const val BASE = "https://updates.example/86"
    /**
     * Returns 0 if the package lookup throws.
     */
    fun currentCode(ctx: Context): Int = runCatching {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
    }.getOrDefault(0)

    fun currentName(ctx: Context): String = runCatching {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    }.getOrDefault("")

    /** 一次更新检查得到的版本信息 */
    class Info(
        val version: String,   // 版本名
        val code: Int,         // versionCode
        val url: String,       // APK 下载地址
        val size: Long,        // 字节数（0 表示未知）
        val md5: String,       // md5 校验值；为空则不校验
        val notes: String      // 更新说明
    )

    /** 先查主源，再退备用源；都失败返回 null */
    fun fetch(): Info? {
        // The fallback is queried whenever the main source yields null: non-200 status, missing
        // code or url, bad JSON or a network exception.
        return fetchFrom(VERSION_URL) ?: fetchFrom(FALLBACK_URL)
    }

    private fun fetchFrom(endpoint: String): Info? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000; readTimeout = 8000
                setRequestProperty("Cache-Control", "no-cache")
            }
            // A return inside try still runs finally, so the connection is disconnected here too.
            if (conn.responseCode != 200) return null
            val txt = conn.inputStream.bufferedReader().use { it.readText() }
            val j = JSONObject(txt)
            // 优先取「android」子对象，没有则用顶层；部分字段缺失时退回顶层的值
            val ver = j.optJSONObject("android") ?: j
            // optInt returns the fallback when the key is missing or not numeric; url, size and
            // md5 are read only from the chosen object.
            val code = ver.optInt("versionCode", j.optInt("versionCode", 0))
            var url = ver.optString("url", "")
            // An entry without a positive code or a url is rejected as a whole.
            if (code <= 0 || url.isEmpty()) return null
            // 相对路径拼到 BASE 下
            if (!url.startsWith("http")) url = BASE + "/" + url.trimStart('/')
            Info(
                version = ver.optString("version", j.optString("version", "")),
                code = code,
                url = url,
                size = ver.optLong("size", 0L),
                md5 = ver.optString("md5", ""),
                notes = ver.optString("notes", j.optString("notes", ""))
            )
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** 下载 APK 并校验 md5 → 成功返回本地 File；md5 不对或失败抛异常 */
    fun download(ctx: Context, info: Info, onProgress: (Int) -> Unit): File {
        val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        // The name depends only on version, so repeated downloads of one version share a path.
        val out = File(dir, "86scan-${info.version}.apk")
        // 已下载且大小一致就直接复用
        if (out.exists() && out.length() == info.size && info.size > 0) return out

        var conn: HttpURLConnection? = null
        try {
            conn = (URL(info.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 30000
            }
            if (conn.responseCode != 200) throw IllegalStateException("服务器返回 ${conn.responseCode}")
            // Falls back to Content-Length, which is -1 when unknown, and then no progress is
            // reported during the loop.
            val size = if (info.size > 0) info.size else conn.contentLength.toLong()
            conn.inputStream.use { input ->
                out.outputStream().use { fos ->
                    val buf = ByteArray(65536)
                    var got = 0L
                    var last = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        fos.write(buf, 0, n)
                        got += n
                        // 进度每 5% 回调一次
                        if (size > 0) {
                            val p = (got * 100 / size).toInt().coerceIn(0, 100)
                            // Size 1000: got 130 gives 13 (skipped), got 150 gives 15 (reported);
                            // a read that jumps past a multiple of five skips it.
                            if (p != last && p % 5 == 0) { last = p; onProgress(p) }
                        }
                    }
                }
            }
            // md5 校验。
            if (info.md5.isNotEmpty()) {
                // The output stream is already closed by use, so the hash covers every written
                // byte.
                val real = md5Of(out)
                if (!real.equals(info.md5, ignoreCase = true)) {
                    // Deleting stops the size check above from reusing a file that failed
                    // verification.
                    out.delete()
                    throw IllegalStateException("安装包校验不通过（md5 不一致），请重下")
                }
            }
            // Sent even when size was unknown or 100 was already reported.
            onProgress(100)
            return out
        } finally {
            conn?.disconnect()
        }
    }

    private fun md5Of(f: File): String {
        val md = MessageDigest.getInstance("MD5")
        f.inputStream().use { s ->
            val buf = ByteArray(65536)
            while (true) { val n = s.read(buf); if (n <= 0) break; md.update(buf, 0, n) }
        }
        // Yields 32 lowercase hex characters; the caller compares ignoring case.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** 交给系统安装器安装；失败返回 false */
    fun install(ctx: Context, apk: File): Boolean = runCatching {
        // The authority must match a FileProvider declared by the app; any exception here, or from
        // startActivity, yields false.
        val uri = FileProvider.getUriForFile(ctx, "com.dorbedor.mark86.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Needed when ctx is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
        true
    }.getOrDefault(false)

    /** 用浏览器打开更新页面 */
    fun openPage(ctx: Context) {
        // Failures are swallowed, and the caller gets no result.
        runCatching {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(PAGE_URL))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(i)
        }
    }
}
