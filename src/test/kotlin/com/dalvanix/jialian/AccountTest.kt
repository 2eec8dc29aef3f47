/*
 * Robolectric Compose tests that drive MainActivity's account screens against a StubServer that
 * each test instance starts. They cover a stored token skipping login, a wrong then a right
 * password, registration by id and by phone, a password reset through a security answer, and
 * logout. Helpers find fields by their visible label and wait up to ten seconds for text to
 * appear. The tests check what the app stored by reading the "rain" shared preferences. stop()
 * shuts the server and clears the default CookieHandler that the logout test installs.
 */
package com.dalvanix.jialian

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dalvanix.jialian.server.StubServer
import java.net.CookieHandler
import java.net.URI
import java.util.Vector
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs A1-A5 from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = StubServer().start()
    /**
     * The getter reads through rule.activity on each access, so it still works after the activity
     * is recreated.
     */
    private val prefs get() = rule.activity.getSharedPreferences("rain", Context.MODE_PRIVATE)

    @After fun stop() { server.stop(); CookieHandler.setDefault(null) }

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    /**
     * Only clickable nodes with the text match, and the node is scrolled into view first so
     * buttons below the fold can be pressed.
     */
    private fun click(text: String) = rule.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun login(user: String, pass: String) { type("服务器地址", server.url); type("账号", user); type("密码", pass); click("登录") }

    @Test fun a1StoredTokenOpensHomeAndStartsSync() {
        // commit() writes synchronously, so the recreated activity already sees the token.
        prefs.edit().putString("token", "t").putString("userId", "@eve:localhost").commit()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("通讯录").assertExists()
        // nextStartedService takes the next service start recorded by the shadow application, so
        // SyncService has to be the first one started.
        assertEquals(SyncService::class.java.name, shadowOf(rule.activity.application).nextStartedService.component!!.className)
    }

    @Test fun a2LogsInAndMapsWrongPassword() {
        // The Peer creates alice's account, and the login below uses its secret1 password.
        Peer(server.url, "alice")
        login("alice", "wrong"); waitFor("账号或密码错误")
        login("alice", "secret1"); waitFor("通讯录")
        assertEquals("@alice:localhost", prefs.getString("userId", null))
    }

    @Test fun a3RegistersOnLoginScreenAfterRefusingBadInput() {
        click("注册账号")
        type("服务器地址", server.url); type("账号", "bo"); type("密码", "secret1"); type("确认密码", "secret2")
        click("注册"); waitFor("两次密码不一致")
        // The order of the messages shows the checks: a confirmation mismatch is reported before a
        // too-short id.
        type("确认密码", "secret1"); click("注册"); waitFor("ID 至少 3 位")
        type("账号", "bob"); type("密保问题", "最喜欢的颜色"); type("密保答案", "蓝色"); click("注册"); waitFor("注册成功，请登录")
        login("bob", "secret1"); waitFor("通讯录")
    }

    @Test fun a3RegistersWithPhoneOnSecondForm() {
        type("服务器地址", server.url); click("手机号注册")
        type("手机号", "13812345678"); click("下一步"); type("昵称", "小明"); click("下一步")
        type("密码", "secret1"); type("确认密码", "secret1"); type("密保答案", "北京小学"); click("注册")
        waitFor("你的 rain 号"); rule.onNodeWithText("880001").assertExists()
        click("开始使用"); type("密码", "secret1"); click("登录"); waitFor("通讯录")
        assertEquals("小明", prefs.getString("displayName", null))
    }

    @Test fun a4ResetsPasswordWithSecurityAnswer() {
        Peer(server.url, "carol")
        click("忘记密码"); type("服务器地址", server.url); type("账号", "carol"); click("获取密保问题")
        waitFor("密保问题：最喜欢的颜色")
        type("新密码", "newpass1"); type("密保答案", "红色"); click("重置密码"); waitFor("密保答案错误")
        type("密保答案", "蓝色"); click("重置密码"); waitFor("密码已重置")
        login("carol", "newpass1"); waitFor("通讯录")
    }

    @Test fun a5LogsOutFromHome() {
        Peer(server.url, "dave")
        login("dave", "secret1"); waitFor("通讯录")
        val token = prefs.getString("token", null)
        val on = Vector<Thread>() // the threads the logout request is made on (a device refuses network on the main one)
        CookieHandler.setDefault(object : CookieHandler() {
            // Each request made through the default CookieHandler asks it for cookies, so a path
            // ending in /logout records the thread that sent it.
            override fun get(u: URI, h: Map<String, List<String>>) = emptyMap<String, List<String>>().also { if (u.path.endsWith("/logout")) on += Thread.currentThread() }
            override fun put(u: URI, h: Map<String, List<String>>) {}
        })
        rule.onNodeWithText("我").performClick(); rule.onNodeWithText("退出登录").performScrollTo().performClick(); rule.onNodeWithText("确定").performClick()
        waitFor("忘记密码")
        assertNull(prefs.getString("token", null))
        // Polls until whoami with the old token fails, because the server may revoke the token
        // after the screen has already changed.
        rule.waitUntil(10_000) { runCatching { http(server.url, "GET", "/_matrix/client/v3/account/whoami", token = token) }.isFailure }
        // At least one logout request must have been seen, and none of them on the main looper's
        // thread.
        assertTrue(on.isNotEmpty() && Looper.getMainLooper().thread !in on)
    }
}
