/*
 * Tests group chats: alice drives the app while bob and carol act through Matrix client-server
 * paths via Peer.call, and every change is checked in room state read back from the server. Login
 * skips the UI. It fakes a connected Wi-Fi network, gets a token over HTTP, writes base, token and
 * userId into the "rain" preferences, and recreates the activity. openInfo builds a group with one
 * message so that it shows in the chat list, then opens its info page. The until helper advances
 * the main looper by 200 ms on each poll, so delayed UI work keeps moving while the test waits for
 * server state.
 */
package com.dalvanix.jialian

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.dalvanix.jialian.server.StubServer
import kotlinx.coroutines.Dispatchers
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Prefix shared by all Matrix client API paths in this file.
 */
private const val M = "/_matrix/client/v3"

/** Jobs D1-D4 from MainActivity: alice on the app, bob and carol through HTTP seeing each change. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // the whole group info page on screen
class GroupsTest {
    /**
     * Runs composition effects on Dispatchers.Main.
     */
    @get:Rule val rule = createAndroidComposeRule(MainActivity::class.java, Dispatchers.Main)
    private val server = StubServer().start()
    /**
     * A getter, so it always reads the current activity, including after login() recreates it.
     */
    private val ctx get() = rule.activity.applicationContext
    /**
     * Lazy, so a peer is only built when first used. login() touches alice before writing
     * preferences and recreating.
     */
    private val alice by lazy { Peer(server.url, "alice") }
    private val bob by lazy { Peer(server.url, "bob") }
    private val carol by lazy { Peer(server.url, "carol") }

    @After fun stop() = server.stop()

    /**
     * Each poll first runs 200 ms of main-looper time, then checks the condition. It gives up
     * after 30 seconds.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); what() }
    private fun waitFor(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNode needs exactly one match. A label held by several clickable nodes makes the click fail
     * instead of picking one.
     */
    private fun click(text: String) { waitFor(text); rule.onNode(hasText(text, substring = true) and hasClickAction()).performClick() }
    /**
     * Opens the row's editor, waits for its save button, replaces the only editable field's text,
     * then saves.
     */
    private fun edit(row: String, text: String) { click(row); waitFor("保存"); rule.onNode(hasSetTextAction()).performTextReplacement(text); click("保存") }
    private fun login() {
        // Marks the active network as connected Wi-Fi before the activity is recreated.
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Logs alice in through /login with a user identifier and password, and keeps only the
        // access token.
        val tok = http(server.url, "POST", "$M/login", JSONObject().put("identifier", JSONObject().put("user", "alice")).put("password", "secret1")).getString("access_token")
        alice; ctx.getSharedPreferences("rain", Context.MODE_PRIVATE).edit().putString("base", server.url)
            .putString("token", tok).putString("userId", "@alice:localhost").commit()
        // The preferences were written with commit(), so they are stored before the recreated
        // activity reads them.
        rule.activityRule.scenario.recreate()
    }
    private fun befriend(p: Peer) { alice.call("POST", "/friend/request", JSONObject().put("to", p.id)); p.call("POST", "/friend/accept", JSONObject().put("from", "alice")) }
    /** alice's group with the given peers joined, opened on its info screen */
    private fun openInfo(vararg peers: Peer): String {
        // Invites each peer by full user id, "@id:localhost".
        val rid = alice.call("POST", "$M/createRoom", JSONObject().put("name", "周末群").put("invite", JSONArray(peers.map { "@${it.id}:localhost" }))).getString("room_id")
        peers.forEach { it.call("POST", "$M/join/$rid") }
        // The message makes the room show in alice's chat list as "开会". The title count on the
        // info page is the peers plus alice.
        alice.call("PUT", "$M/rooms/$rid/send/m.room.message/1", JSONObject().put("msgtype", "m.text").put("body", "开会"))
        login(); click("开会"); click("…"); waitFor("聊天信息(${peers.size + 1})")
        return rid
    }
    /**
     * Any failure gives an empty object, so the optX readers below fall back to defaults while
     * until keeps polling.
     */
    private fun state(p: Peer, rid: String, type: String) = try { p.call("GET", "$M/rooms/$rid/state/$type", null) } catch (_: Exception) { JSONObject() }
    /**
     * Reads power levels as bob sees them. optInt gives 0 for a user with no entry.
     */
    private fun level(rid: String, who: String) = state(bob, rid, "m.room.power_levels").getJSONObject("users").optInt("@$who:localhost")
    /**
     * Returns an empty string when no membership can be read.
     */
    private fun membership(rid: String, who: String) = state(bob, rid, "m.room.member/@$who:localhost").optString("membership")
    /**
     * Returns null when the user is not among the joined members.
     */
    private fun nameOf(p: Peer, rid: String, who: String) =
        p.call("GET", "$M/rooms/$rid/joined_members", null).getJSONObject("joined").optJSONObject("@$who:localhost")?.optString("display_name")

    @Test fun d1CreatesGroupFromPickedFriends() {
        befriend(bob); befriend(carol)
        login()
        // Picks two friends and names the group. The button label counts the picks, as in "完成(2)".
        click("＋"); click("发起群聊"); click("bob"); click("carol")
        rule.onNode(hasSetTextAction()).performTextReplacement("周末群"); click("完成(2)")
        // Only alice has joined at this point, so the info page shows 1.
        click("…"); waitFor("聊天信息(1)")
        // alice had no rooms before this test, so the only joined room is the new group.
        val rid = alice.call("GET", "$M/joined_rooms", null).getJSONArray("joined_rooms").getString(0)
        bob.call("POST", "$M/join/$rid"); carol.call("POST", "$M/join/$rid")  // refused unless invited
        assertEquals("周末群", state(bob, rid, "m.room.name").getString("name"))
    }

    @Test fun d2RenamesSetsTopicAndNickname() {
        val rid = openInfo(bob, carol)
        edit("群聊名称", "爬山群"); until { state(bob, rid, "m.room.name").optString("name") == "爬山群" }
        edit("群公告", "周六八点"); until { state(bob, rid, "m.room.topic").optString("topic") == "周六八点" }
        edit("我在本群的昵称", "阿丽"); until { nameOf(bob, rid, "alice") == "阿丽" }
    }

    /**
     * Another member changes the topic after alice's page has loaded. Saving must warn about the
     * conflict and leave bob's topic in place until alice picks her own.
     */
    @Test fun d2TopicConflictAsksAndKeepsMine() {
        val rid = openInfo(bob)
        // Gives bob level 50 before he sets the topic.
        alice.call("PUT", "$M/rooms/$rid/state/m.room.power_levels", JSONObject().put("users", JSONObject().put("@alice:localhost", 100).put("@bob:localhost", 50)))
        bob.call("PUT", "$M/rooms/$rid/state/m.room.topic", JSONObject().put("topic", "bob 的公告"))
        edit("群公告", "alice 的公告"); waitFor("群公告已被他人修改")
        // After the warning the server still holds bob's topic. Only "用我的" overwrites it.
        assertEquals("bob 的公告", state(bob, rid, "m.room.topic").optString("topic"))
        click("用我的"); until { state(bob, rid, "m.room.topic").optString("topic") == "alice 的公告" }
    }

    /**
     * Runs these steps in order: make bob an admin, toggle the invite level, kick carol, then have
     * alice leave and hand the group to bob.
     */
    @Test fun d3AdminInviteLevelKickTransferAndLeave() {
        val rid = openInfo(bob, carol)
        click("bob"); click("设为管理员"); until { level(rid, "bob") == 50 }
        // The toggle raises the invite level to 50, so carol at level 0 must fail to invite dave.
        rule.onNode(isToggleable()).performClick(); until { state(bob, rid, "m.room.power_levels").optInt("invite") == 50 }
        assertTrue(runCatching { carol.call("POST", "$M/rooms/$rid/invite", JSONObject().put("user_id", "@dave:localhost")) }.isFailure)
        // Toggling back sets the invite level to 0, after which the same invite from carol goes
        // through.
        rule.onNode(isToggleable()).performClick(); until { state(bob, rid, "m.room.power_levels").optInt("invite") == 0 }
        carol.call("POST", "$M/rooms/$rid/invite", JSONObject().put("user_id", "@dave:localhost"))
        click("carol"); click("移出群聊"); click("移出"); until { membership(rid, "carol") == "leave" }
        // Leaving as owner asks for a successor. Picking bob must leave him at level 100.
        click("退出群聊"); click("bob"); until { membership(rid, "alice") == "leave" }
        assertEquals(100, level(rid, "bob"))
    }

    /**
     * bob owns the group and makes alice an admin. He then removes her level after her info page
     * has loaded, so her kick of carol must fail.
     */
    @Test fun d3KickRefusedWithoutPowerThenMemberLeaves() {
        val rid = bob.call("POST", "$M/createRoom", JSONObject().put("name", "周末群").put("invite", JSONArray(listOf("@alice:localhost", "@carol:localhost")))).getString("room_id")
        alice.call("POST", "$M/join/$rid"); carol.call("POST", "$M/join/$rid")
        bob.call("PUT", "$M/rooms/$rid/state/m.room.power_levels", JSONObject().put("users", JSONObject().put("@bob:localhost", 100).put("@alice:localhost", 50)))
        alice.call("PUT", "$M/rooms/$rid/send/m.room.message/1", JSONObject().put("msgtype", "m.text").put("body", "开会"))
        login(); click("开会"); click("…"); waitFor("管理员")
        bob.call("PUT", "$M/rooms/$rid/state/m.room.power_levels", JSONObject().put("users", JSONObject().put("@bob:localhost", 100)))
        click("carol"); click("移出群聊"); click("移出")
        // An extra second of main-looper time lets any late kick reach the server before the check
        // that carol is still joined.
        waitFor("聊天信息(3)"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("join", membership(rid, "carol"))
        click("退出群聊"); until { membership(rid, "alice") == "leave" }
    }

    @Test fun d3TransfersOwnerFromMemberInfo() {
        val rid = openInfo(bob, carol)
        // Transferring ownership must raise carol to 100 and drop alice to 0.
        click("carol"); click("转让群主"); click("确定"); until { level(rid, "carol") == 100 && level(rid, "alice") == 0 }
        // The transfer is also recorded in the room's rain.group.owner state.
        assertEquals("@carol:localhost", state(bob, rid, "rain.group.owner").getString("owner"))
    }

    /**
     * dave is invited but has not joined. Dissolving must empty all three members' joined rooms
     * and also withdraw dave's pending invite.
     */
    @Test fun d3OwnerDissolves() {
        val dave = Peer(server.url, "dave")
        val rid = openInfo(bob, carol); alice.call("POST", "$M/rooms/$rid/invite", JSONObject().put("user_id", "@dave:localhost"))
        click("解散群聊"); waitFor("确定解散"); rule.onNode(hasText("解散") and hasClickAction()).performClick()
        until { listOf(alice, bob, carol).all { it.call("GET", "$M/joined_rooms", null).getJSONArray("joined_rooms").length() == 0 } }
        until { dave.call("GET", "$M/sync?timeout=0", null).getJSONObject("rooms").getJSONObject("invite").length() == 0 }
    }

    @Test fun d4InvitesFriendAndOpensPrivateChat() {
        befriend(carol)
        val rid = openInfo(bob)
        click("邀请好友"); click("carol"); until { membership(rid, "carol") == "invite" }
        // Seeing "‹" is taken as the sign that the private chat screen opened.
        click("bob"); click("发消息"); waitFor("‹")
        // bob already joined the group, so his single pending invite must be the new private chat.
        until { bob.call("GET", "$M/sync?timeout=0", null).getJSONObject("rooms").getJSONObject("invite").length() == 1 }
    }
}
