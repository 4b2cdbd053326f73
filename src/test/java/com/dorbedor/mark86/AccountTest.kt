/*
 * Runs MainActivity's account screen under Robolectric against a local AccountServer, with each
 * test opening the screen by tapping 账号. Tests type into the email, password and code fields, tap
 * a button through Ui.clickAndWait and compare its returned text with the expected message.
 * Verification codes come from the server's mailed map.
 */
package com.dorbedor.mark86

import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.AccountServer

/** Job 14: the account screen against the sign-in stand-in of stubs/. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val stub = AccountServer(Ui.port("mark86.account.base"))
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Ui.click(it, "账号") }

    /**
     * The server is stopped after each test.
     */
    @After
    fun stop() = stub.server.stop(0)

    private fun fill(email: String, pwd: String = "", code: String = "") {
        Ui.type(a, "邮箱", email); Ui.type(a, "密码", pwd); Ui.type(a, "验证码（邮件里收到的）", code)
    }

    private fun registered(email: String, pwd: String) {
        fill(email, pwd); Ui.clickAndWait(a, "注册")
        fill(email, pwd, stub.mailed[email]!!); Ui.clickAndWait(a, "验证")
    }

    @Test
    fun registerVerifyAndSignIn() {
        fill("t@school.cn", "secret1")
        assertEquals("验证码已发到 t@school.cn", Ui.clickAndWait(a, "注册"))
        Ui.type(a, "验证码（邮件里收到的）", stub.mailed["t@school.cn"]!!)
        assertEquals("邮箱已验证，可以登录了", Ui.clickAndWait(a, "验证"))
        assertEquals("已登录", Ui.clickAndWait(a, "登录"))
        assertTrue(Ui.screen(a).toString(), "已登录：t@school.cn" in Ui.screen(a))
        // A fresh Db loaded from storage shows that the sign-in was saved locally.
        val kept = Db(a).apply { load() }
        assertTrue(kept.hasAccount() && kept.checkAccount("t@school.cn", "secret1"))
        a.onBackPressed()
        assertTrue("已登录：t@school.cn" in Ui.screen(a))
    }

    @Test
    fun resetPasswordThenSignInWithIt() {
        registered("r@school.cn", "secret1")
        fill("r@school.cn"); Ui.clickAndWait(a, "发重置码")
        fill("r@school.cn", "newpass", stub.mailed["r@school.cn"]!!)
        assertEquals("密码已重设，用新密码登录", Ui.clickAndWait(a, "重设密码"))
        fill("r@school.cn", "newpass")
        assertEquals("已登录", Ui.clickAndWait(a, "登录"))
    }

    @Test
    fun errorsAreToldPlainly() {
        registered("e@school.cn", "secret1")
        // Picks a code that differs from the mailed one: 000000, or 111111 if 000000 happens to be
        // the real code.
        fill("e@school.cn", "secret1", "000000".takeIf { it != stub.mailed["e@school.cn"] } ?: "111111")
        assertEquals("验证码不对或已过期（5 分钟内有效）", Ui.clickAndWait(a, "验证"))
        // After a failed call, the typed email and password must still be in the fields.
        val typed = Ui.views(a.window.decorView.rootView).filterIsInstance<EditText>().map { it.text.toString() }
        assertTrue(typed.toString(), typed.containsAll(listOf("e@school.cn", "secret1")))
        fill("e@school.cn", "wrong12")
        assertEquals("密码不对", Ui.clickAndWait(a, "登录"))
        fill("nobody@school.cn", "secret1")
        assertEquals("这个邮箱还没注册", Ui.clickAndWait(a, "登录"))
        // Failed sign-ins leave no local account behind.
        assertTrue(!a.db.hasAccount())
        // With the server stopped, the next sign-in must report the connection failure.
        stub.server.stop(0)
        assertEquals("连不上服务器（ConnectException），检查手机网络", Ui.clickAndWait(a, "登录"))
    }
}
