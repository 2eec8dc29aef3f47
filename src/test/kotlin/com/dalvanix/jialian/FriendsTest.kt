/*
 * Tests the contacts features end to end: alice works the Compose UI of MainActivity under
 * Robolectric, while other users act and results are read back through Peer calls to a StubServer.
 * Each test first sets up server state such as friendships, profiles, privacy settings and blocks.
 * It then logs in through the login screen with start() and drives the UI by clicking and waiting
 * on visible text. Finally it checks what the server recorded. The waits match text as a
 * substring, so labels inside longer lines still count.
 */
package com.dalvanix.jialian

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.dalvanix.jialian.server.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs C1-C7: alice uses the app (from MainActivity), other users act through the server's HTTP API. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class FriendsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Started when the field is initialised. JUnit builds a new instance for each test, so every
     * test gets its own server, which stop() shuts down afterwards.
     */
    private val server = StubServer().start()
    private val alice = Peer(server.url, "alice")
    private val bob = Peer(server.url, "bob")

    @After fun stop() = server.stop()

    /**
     * With no label it targets the first editable node. With a label it targets the node showing
     * that text. performTextReplacement overwrites the whole content, so c2 can reuse one search
     * box for several queries.
     */
    private fun type(text: String, label: String? = null) =
        (if (label == null) rule.onAllNodes(hasSetTextAction()).onFirst() else rule.onNodeWithText(label)).performTextReplacement(text)
    /**
     * hasText matches the whole text here, not a substring. When several clickable nodes carry the
     * same text, the first one in tree order is clicked.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    /**
     * Polls until at least one node contains the text. It is used both for screens appearing and
     * for async server results reaching the UI.
     */
    private fun waitFor(text: String) = rule.until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(text: String) = rule.until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    /**
     * Asks the server as p and turns the JSON array into a list of objects in the server's order.
     */
    private fun friendsOf(p: Peer) = p.call("POST", "/friend/list").getJSONArray("friends").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * Sends alice's request, then accepts it from p's side, so the two become friends without
     * using the UI.
     */
    private fun befriend(p: Peer) { alice.call("POST", "/friend/request", JSONObject().put("to", p.id)); p.call("POST", "/friend/accept", JSONObject().put("from", "alice")) }

    /** logs alice in on the login screen and opens the contacts tab */
    private fun start() {
        // Fills the fields shown as server address, account and password, then clicks login.
        // Seeing "发现" is taken as the sign that the main tabs are shown.
        type(server.url, "服务器地址"); type("alice", "账号"); type("secret1", "密码"); click("登录")
        waitFor("发现"); click("通讯录"); waitFor("新的朋友")
    }

    /**
     * Seeds three friends. Waiting for "zoe", the last name alphabetically, means the list has
     * loaded before the screen text is read.
     */
    @Test fun c1ListsFriendsInLetterGroupsAndOpensOne() {
        befriend(bob); befriend(Peer(server.url, "zoe")); befriend(Peer(server.url, "bill"))
        start(); waitFor("zoe")
        val texts = Screen.texts(rule.activity)
        // Filtering the screen texts down to the wanted set must give exactly this sequence:
        // header B, then bill and bob, then header Z, then zoe. The assertion message lists all
        // screen texts.
        assertTrue(texts.joinToString(), listOf("B", "bill", "bob", "Z", "zoe").let { w -> texts.filter { it in w } == w })
        click("bob"); waitFor("资料设置"); rule.onNodeWithText("昵称：bob  rain 号：bob").assertExists()
    }

    @Test fun c2FindsUserByIdAndOpensCard() {
        // bob's region and signature should show on his card later. zoe turns off being found by
        // id, so searching for her must give the same "not found" message as an unknown id.
        bob.call("POST", "/profile/update", JSONObject().put("region", "杭州").put("signature", "早睡早起"))
        Peer(server.url, "zoe").call("POST", "/profile/privacy/set", JSONObject().put("findId", false))
        start(); click("添加朋友")
        // Each search button's label includes the query, so the click targets the search just
        // typed.
        type("nobody"); click("搜索: nobody"); waitFor("该用户不存在")
        type("zoe"); click("搜索: zoe"); waitFor("该用户不存在")
        type("bob"); click("搜索: bob"); waitFor("rain 号：bob"); click("添加")
        // The card must show the region and signature set at the start of the test.
        waitFor("详细资料"); waitFor("添加到通讯录"); waitFor("杭州"); waitFor("早睡早起")
    }

    @Test fun c3SendsRequestWithHelloFromCard() {
        start(); click("添加朋友"); type("bob"); click("搜索: bob"); waitFor("rain 号：bob"); click("添加")
        waitFor("添加到通讯录"); click("添加到通讯录"); waitFor("我是 alice")
        // The greeting field is found by its prefilled text "我是 alice". The replaced text is what
        // bob must receive as the hello.
        type("你好，我是同事", "我是 alice"); click("发送"); waitFor("已发送招呼，等对方通过")
        val req = bob.call("POST", "/friend/requests").getJSONArray("items").getJSONObject(0)
        assertEquals("alice" to "你好，我是同事", req.getString("from") to req.getString("hello"))
    }

    /**
     * zoe blocks alice before the login, so adding zoe later must be refused.
     */
    @Test fun c3AddByIdDialogRefusesSelfUnknownDuplicateAndBlocked() {
        Peer(server.url, "zoe").call("POST", "/friend/block", JSONObject().put("id", "alice").put("blocked", true))
        start()
        // The helper opens the dialog with ＋ and adds once. Later attempts retype into the dialog
        // that is still open.
        fun add(id: String, shows: String) { click("＋"); type(id); click("添加"); waitFor(shows) }
        add("bob", "申请已发送，会话已建立")
        // A second request to bob gives the duplicate message. After that, adding alice herself is
        // refused.
        add("bob", "已发送过申请，等对方通过"); type("alice"); click("添加"); waitFor("不能添加自己为好友")
        type("nobody"); click("添加"); waitFor("该用户不存在"); type("zoe"); click("添加"); waitFor("对方拒绝了你的申请")
        // bob's first pending request must still come from alice.
        assertEquals("alice", bob.call("POST", "/friend/requests").getJSONArray("items").getJSONObject(0).getString("from"))
    }

    /**
     * bob, carl and dave each send alice a request with a hello. bob's nickname change must show
     * in the list in place of his id.
     */
    @Test fun c4AcceptsAndRejectsRequests() {
        val carl = Peer(server.url, "carl"); val dave = Peer(server.url, "dave")
        for (p in listOf(bob, carl, dave)) p.call("POST", "/friend/request", JSONObject().put("to", "alice").put("hello", "我是${p.id}"))
        bob.call("POST", "/profile/update", JSONObject().put("nickname", "鲍勃"))
        start(); waitFor("新的朋友（3）"); waitFor("鲍勃")
        // The first 接受 button accepts one request, and the count in the header drops from 3 to 2.
        click("接受"); waitFor("新的朋友（2）")
        click("新的朋友（2）"); waitFor("carl")
        // 通过 accepts carl and 忽略 dismisses dave. The empty-list text appears once nothing is
        // pending.
        click("通过"); waitGone("carl"); waitFor("dave"); click("忽略"); waitFor("没有新的朋友申请")
        // Only bob and carl, in that order, end up as friends. dave's ignored request must no
        // longer be pending either.
        assertEquals(listOf("bob", "carl"), friendsOf(alice).map { it.getString("id") })
        assertEquals(0, alice.call("POST", "/friend/requests").getJSONArray("items").length())
    }

    /**
     * Covers remarks, opening a chat, blocking and deleting a friend.
     */
    @Test fun c5FriendSettingsRemarkChatBlockDelete() {
        befriend(bob)
        var opened: Pair<String, String>? = null
        // Replaces the screen with ContactsTab alone, so its open-chat callback can be captured in
        // opened. setContent must run on the UI thread.
        start(); rule.runOnUiThread { rule.activity.setContent { ContactsTab { r, n -> opened = r to n } } }
        waitFor("bob"); click("bob"); waitFor("设置备注"); click("设置备注"); type("老鲍"); click("保存"); waitFor("昵称：bob")
        waitFor("老鲍"); assertEquals("老鲍", friendsOf(alice)[0].getString("remark"))
        // Waits up to 10 seconds for the callback to fire.
        click("发消息"); rule.waitUntil(10_000) { opened != null }
        val prefs = rule.activity.getSharedPreferences("rain", Context.MODE_PRIVATE)
        // The first value must equal what the app stored under "dm_@bob:localhost". The second
        // value must be the remark, not the id.
        assertEquals(prefs.getString("dm_@bob:localhost", null) to "老鲍", opened)
        // The list now shows the remark, so the friend page is reopened through it.
        waitFor("老鲍"); click("老鲍"); click("加入黑名单"); waitFor("移出黑名单")
        // The block must show on the server in alice's view of bob.
        assertTrue(alice.call("POST", "/user/info", JSONObject().put("id", "bob")).getBoolean("blocked"))
        click("删除好友"); waitGone("老鲍")
        // Deleting on alice's side must also remove her from bob's friend list.
        assertTrue(friendsOf(bob).isEmpty())
    }

    @Test fun c6GeneratesInviteCode() {
        // The empty-state text disappearing shows that a code came back.
        start(); click("邀请好友"); waitFor("还没有邀请码"); click("生成邀请码"); waitGone("还没有邀请码")
        val code = alice.call("POST", "/invite/mine").getJSONArray("codes").getString(0)
        rule.onNodeWithText(code).assertExists()
        // The shown code must also be among the server's signup invites.
        assertTrue(code in server.signup.invites)
    }

    @Test fun c7QrCardAndScanRouting() {
        start()
        fun scan(text: String) {
            // Clicking the camera button must start an IMAGE_CAPTURE activity for a result. The
            // Robolectric shadow hands it back, and the result is delivered with Qr.make(text,
            // 200) as the "data" extra.
            click("拍照识别二维码")
            val a = shadowOf(rule.activity); val req = a.nextStartedActivityForResult
            assertEquals("android.media.action.IMAGE_CAPTURE", req.intent.action)
            rule.runOnUiThread { a.receiveResult(req.intent, Activity.RESULT_OK, Intent().putExtra("data", Qr.make(text, 200))) }
        }
        // Scanning "rain:add:x!" shows the raw text as it is, rather than opening a profile card.
        click("扫一扫"); scan("rain:add:x!"); waitFor("rain:add:x!")
        // A well-formed rain:add code opens that user's card, here alice's own.
        scan("rain:add:alice"); waitFor("详细资料"); waitFor("rain 号：alice")
        // Two back presses leave the card and the scan screen, so that "我的二维码" can be clicked.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed(); rule.activity.onBackPressedDispatcher.onBackPressed() }
        click("我的二维码"); waitFor("扫一扫上面的二维码"); rule.onNodeWithText("rain 号：alice").assertExists()
    }
}
