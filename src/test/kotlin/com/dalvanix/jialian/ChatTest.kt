/*
 * Robolectric Compose tests of the chat list and chat screen from MainActivity. They cover
 * invites, history and read receipts, and the outbox: drafts, failures, offline sends and queueing
 * during a pump. They also cover quoting and mentions, the emoji panel, the message menu, recall,
 * search and favourites. Each test empties Store, starts its own StubServer and logs alice in by
 * writing a token to the "rain" preferences and recreating the activity. bob, carol and others act
 * through direct HTTP calls. Waits advance the main looper 200 ms per poll for up to 15 seconds,
 * and results are checked on screen, on the server and in local storage.
 */
package com.dalvanix.jialian

import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.dalvanix.jialian.server.MediaStore
import com.dalvanix.jialian.server.StubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/**
 * Private to this file, so ChatRig's constant of the same name does not clash.
 */
private const val M = "/_matrix/client/v3"

/** Jobs B1-B6, B12 and B13 from MainActivity against the stand-in server; bob (and carol) act through HTTP. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    // effects on the main thread as in the app (the rule would resume them on whichever thread finished IO)
    @get:Rule val rule = createAndroidComposeRule(MainActivity::class.java, Dispatchers.Main)
    private val server = StubServer().start()
    private val ctx get() = rule.activity.applicationContext
    private val alice by lazy { Peer(server.url, "alice") }
    private val bob by lazy { Peer(server.url, "bob") }

    /** Store keeps its database open across tests in this JVM: each test starts from an empty one, as on a new install */
    @Before fun emptyStore() = Store.clearAll()
    @After fun stop() = server.stop()

    /** waits while letting the main looper's clock run, so the screens' periodic reloads come round */
    private fun until(what: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); what() }
    private fun waitFor(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * onNode expects exactly one clickable node containing the text, and it fails when there are
     * several.
     */
    private fun click(text: String) { waitFor(text); rule.onNode(hasText(text, substring = true) and hasClickAction()).performClick() }
    /** the press is held while the looper's clock passes the long-press timeout (effects run on the main looper) */
    private fun longPress(text: String) = rule.onNodeWithText(text).run {
        performTouchInput { down(center) }; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); performTouchInput { up() }
    }
    /**
     * Types into the only editable node; onNode fails if there is none or more than one.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)
    /**
     * The text's hashCode is the transaction id, so repeating the same text in a room reuses the
     * id; the new event's id is returned.
     */
    private fun say(p: Peer, rid: String, text: String) =
        p.call("PUT", "$M/rooms/$rid/send/m.room.message/${text.hashCode()}", JSONObject().put("msgtype", "m.text").put("body", text)).getString("event_id")
    private fun last(rid: String) = bob.call("GET", "$M/rooms/$rid/messages?limit=1", null).getJSONArray("chunk").getJSONObject(0).getJSONObject("content")
    private fun lastIs(rid: String, body: String) = until { last(rid).optString("body") == body }
    /**
     * bob creates the room; the invite list is put into body, which defaults to a direct room.
     */
    private fun room(vararg invite: String, body: JSONObject = JSONObject().put("is_direct", true)) =
        bob.call("POST", "$M/createRoom", body.put("invite", JSONArray(invite.map { "@$it:localhost" }))).getString("room_id")
    /**
     * A direct room between bob and alice that alice has already joined.
     */
    private fun dm() = room("alice").also { alice.call("POST", "$M/join/$it") }

    /** the app logs in as alice (stored token) and shows the chat list */
    private val net get() = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
    /**
     * Sets a connected Wi-Fi network as active, so the app sees itself online.
     */
    private fun online() = net.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    private fun login() {
        online()
        val tok = http(server.url, "POST", "$M/login", JSONObject().put("identifier", JSONObject().put("user", "alice")).put("password", "secret1")).getString("access_token")
        alice; ctx.getSharedPreferences("rain", Context.MODE_PRIVATE).edit().putString("base", server.url)
            .putString("token", tok).putString("userId", "@alice:localhost").commit()
        // recreate restarts the activity so it reads the stored token and opens the chat list.
        rule.activityRule.scenario.recreate()
    }

    @Test fun b1ListAcceptsInviteShowsRoomTogglesKindAndHides() {
        // alice's account exists before bob invites her, and bob's message arrives while she is
        // still only invited.
        alice; val rid = room("alice"); say(bob, rid, "你好")
        login()
        click("接受")
        waitFor("你好")
        longPress("你好")
        click("标为群聊")
        // The long-press menu records the room kind in RoomKind.manual.
        assertEquals(RoomKind.GROUP, RoomKind.manual(rid))
        longPress("你好")
        click("不显示该聊天")
        until { rule.onAllNodesWithText("你好").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun b2OpensHistorySendsReceiptAndShowsReadMark() {
        // alice's own message id is kept for bob's read receipt later.
        val rid = dm(); val mine = say(alice, rid, "在吗"); say(bob, rid, "晚上好")
        login()
        // Opening the chat shows alice's own earlier message marked "未读".
        click("晚上好"); waitFor("在吗"); waitFor("未读")
        // Polls the server's /reads until alice's receipt for this room is recorded, showing that
        // opening the chat sent it.
        until { bob.call("POST", "/reads", JSONObject().put("room_id", rid)).getJSONObject("reads").has("@alice:localhost") }
        // Once bob sends a receipt for alice's message, her screen has to switch to "已读".
        bob.call("POST", "$M/rooms/$rid/receipt/m.read/$mine")
        waitFor("已读")
    }

    @Test fun b3SendsThroughOutboxAndRestoresDraft() {
        val rid = dm(); say(bob, rid, "hi")
        login()
        // Typing, leaving with "‹" and reopening has to bring the draft back.
        click("hi"); type("草稿一句"); click("‹")
        click("hi"); waitFor("草稿一句")
        click("发送"); lastIs(rid, "草稿一句")
    }

    @Test fun b3FailedSendIsMarkedAndRetried() {
        val rid = dm(); say(bob, rid, "hi")
        login()
        // alice leaves the room after opening it, so her send fails on the server.
        click("hi"); alice.call("POST", "$M/rooms/$rid/leave")
        type("会失败吗"); click("发送")
        // The outbox is pumped MAX_ATTEMPTS times directly so the message uses up its tries and is
        // marked failed.
        repeat(Outbox.MAX_ATTEMPTS) { runBlocking { Outbox.pump(ctx) } }
        // After alice is re-invited and rejoins, the retry can succeed.
        bob.call("POST", "$M/rooms/$rid/invite", JSONObject().put("user_id", "@alice:localhost")); alice.call("POST", "$M/join/$rid")
        click("发送失败，点击重试")
        lastIs(rid, "会失败吗")
    }

    @Test fun b3OfflineQueueIsSentWhenNetworkReturns() {
        val rid = dm(); say(bob, rid, "hi")
        login()
        // A null active network makes the app offline, so the message stays queued.
        click("hi"); net.setActiveNetworkInfo(null)
        type("离线消息"); click("发送"); waitFor("发送中…")
        // Restoring the network and firing onAvailable on each registered callback triggers the
        // queued send.
        online(); net.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        lastIs(rid, "离线消息")
    }

    @Test fun b3MessageQueuedWhileThePumpSavesIsKept() {
        val app = ctx; online(); runBlocking { Outbox.pump(app) } // online: the next pump has no failed items to free first
        // Queued for the room "!gone:localhost", whose send fails, as the comment below relies on.
        Outbox.enqueue(app, "!gone:localhost", "text", "先排队")
        // the pump's 4th look at the queue is its save after the failed send; a message is queued from the UI then
        var looks = 0; var ui: Thread? = null
        val c = object : ContextWrapper(app) { override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences(name, mode).also {
            // The other thread is joined for at most one second from inside the pump's read, and
            // is joined fully once the pump returns.
            if (++looks == 4) ui = thread { Outbox.enqueue(app, "!gone:localhost", "text", "后排队") }.apply { join(1000) } } }
        runBlocking { Outbox.pump(c) }; ui!!.join()
        // Both messages must remain, in order: the pump's save may not drop the one queued while
        // it ran.
        assertEquals(listOf("先排队", "后排队"), Outbox.load(app).map { it.body })
    }

    @Test fun b4RepliesWithQuoteAndMentionsInGroup() {
        alice; val carol = Peer(server.url, "carol")
        val rid = room("alice", "carol", body = JSONObject().put("name", "周末群"))
        alice.call("POST", "$M/join/$rid"); carol.call("POST", "$M/join/$rid"); say(bob, rid, "谁去爬山")
        login()
        // Waits for the join notice so the group's members are loaded before the menu is used.
        click("谁去爬山"); waitFor("加入了群聊")
        longPress("谁去爬山")
        click("引用")
        // Typing "@" lists members, and clicking carol completes the text to "@carol".
        type("我去 @"); rule.onNode(hasText("carol") and hasClickAction()).performClick()
        click("发送"); lastIs(rid, "我去 @carol")
        assertEquals("谁去爬山", last(rid).getJSONObject("rain_quote").getString("text"))
        assertEquals("carol", last(rid).getJSONArray("rain_mentions").getString(0)) // the form SyncService.checkMentions reads
        // The quoted line is shown with its sender's name.
        waitFor("bob：谁去爬山")
    }

    @Test fun b6EmojiPanelSendsEmojiAndOpensStickerManager() {
        val rid = dm(); say(bob, rid, "hi")
        login()
        click("hi"); click("😊"); click("😀"); click("发送")
        lastIs(rid, "😀")
        // The sent emoji appears under recent emoji, and the manager opens with no custom
        // stickers.
        waitFor("最近常用"); click("管理我的表情"); waitFor("还没有自定义表情")
    }

    private val prefs get() = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE)
    /**
     * Bodies of the newest n messages as bob, in the order the server returns them.
     */
    private fun bodies(rid: String, n: Int) = bob.call("GET", "$M/rooms/$rid/messages?limit=$n", null).getJSONArray("chunk")
        .let { a -> List(a.length()) { a.getJSONObject(it).getJSONObject("content").optString("body") } }

    /**
     * Native graphics lets Bitmap.compress produce real PNG bytes for the image message.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun b5MenuCopiesFavouritesRemindsAndForwardsSelection() {
        val rid = dm(); val other = room("alice", body = JSONObject().put("name", "家人群")).also { alice.call("POST", "$M/join/$it") }
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The image is served under the media id "pic", matching the mxc url in the message.
        server.media.items["pic"] = MediaStore.Item("image/png", png, "chat")
        say(bob, rid, "明早九点"); bob.call("PUT", "$M/rooms/$rid/send/m.room.message/img", JSONObject().put("msgtype", "m.image").put("body", "图片").put("url", "mxc://localhost/pic"))
        login()
        click("图片"); waitFor("明早九点")
        longPress("明早九点"); click("复制")
        assertEquals("明早九点", ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // A favourite saved from a chat gets the category "聊天".
        longPress("明早九点"); click("收藏"); assertEquals("聊天", loadFavorites(ctx).single { it.text == "明早九点" }.category)
        // The reminder is stored in the "reminders" preference with this room's id.
        longPress("明早九点"); click("提醒"); assertEquals(rid, JSONArray(prefs.getString("reminders", "[]")).getJSONObject(0).getString("room"))
        longPress("明早九点"); rule.onNode(hasText("多选") and hasClickAction()).performScrollTo().performClick()
        // The image is added to the selection by its content description, which makes two selected
        // items.
        until { rule.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().isNotEmpty() }; rule.onNodeWithContentDescription("图片").performClick()
        click("转发 2 条"); click("家人群")
        // Polls until the other room's newest two bodies are the image, as "[图片]", and the text.
        until { bodies(other, 2) == listOf("[图片]", "明早九点") }
        // The forwarded image keeps its original mxc url.
        assertEquals("mxc://localhost/pic", last(other).getString("url"))
    }

    @Test fun b5RecallIsSeenGoneByTheOther() {
        val rid = dm(); val mine = say(alice, rid, "发错了"); say(bob, rid, "嗯")
        login()
        click("嗯"); longPress("发错了"); click("撤回")
        waitFor("你撤回了一条消息")
        // The recalled event is looked up by id among bob's newest five.
        val ev = bob.call("GET", "$M/rooms/$rid/messages?limit=5", null).getJSONArray("chunk").let { a -> List(a.length()) { a.getJSONObject(it) } }.single { it.getString("event_id") == mine }
        assertEquals(0, ev.getJSONObject("content").length())
        // A redacted event has empty content and names alice in unsigned.redacted_because.
        assertEquals("@alice:localhost", ev.getJSONObject("unsigned").getJSONObject("redacted_because").getString("sender"))
    }

    @Test fun b5RecallOfAnothersMessageIsRefused() {
        alice; val carol = Peer(server.url, "carol")
        val rid = room("alice", "carol", body = JSONObject().put("name", "周末群"))
        alice.call("POST", "$M/join/$rid"); carol.call("POST", "$M/join/$rid"); say(bob, rid, "别撤我")
        login()
        click("别撤我"); waitFor("加入了群聊"); longPress("别撤我"); click("撤回")
        // Recalling someone else's message fails with a toast, and the message stays on the
        // server.
        until { ShadowToast.getTextOfLatestToast() == "撤回失败" }
        assertEquals("别撤我", last(rid).getString("body"))
    }

    @Test fun b12SearchFindsMessageAndOpensFriendsDirectRoom() {
        val rid = dm(); say(bob, rid, "周六去爬山")
        // alice and bob become friends and alice gives bob a remark, so search can find him by it.
        alice.call("POST", "/friend/request", JSONObject().put("to", "bob")); bob.call("POST", "/friend/accept", JSONObject().put("from", "alice"))
        alice.call("POST", "/friend/remark", JSONObject().put("friend", "bob").put("remark", "老鲍"))
        login()
        // Opening the chat fills Store, which message search reads.
        click("周六去爬山"); until { Store.messages(rid, 5).isNotEmpty() }; click("‹")
        // The keyword finds one message in the chat records, and opening the hit loads the room
        // again.
        click("搜索"); type("爬山"); waitFor("对话记录 · 1"); click("周六去爬山"); until { Store.messages(rid, 5).isNotEmpty() }; click("‹")
        // Searching by part of the remark finds bob.
        click("搜索"); type("老"); click("老鲍")
        until { prefs.getString("dm_@bob:localhost", null) == rid } // the direct room bob made, no second one
    }

    @Test fun b12SearchListsFriendsWithoutRainId() {
        val friends = JSONArray().put(JSONObject().put("id", "wang").put("name", "老王")).put(JSONObject().put("id", "li").put("name", "老李"))
        // Replaces the server's /friend/list with two friends given only id and name.
        server.http.createContext("/friend/list") { ex -> val b = JSONObject().put("friends", friends).toString().toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        alice; login(); click("搜索"); type("老"); waitFor("联系人 · 2"); waitFor("老李")
    }

    @Test fun b12BackClosesSearch() {
        alice; login(); click("搜索"); type("爬山"); waitFor("没有匹配")
        // The search is a dialog, so back is sent to it on the UI thread.
        rule.runOnUiThread { ShadowDialog.getLatestDialog().onBackPressed() }
        until { rule.onAllNodesWithText("没有匹配", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun b12SearchSortsHitsIntoKinds() {
        // Runs without the UI: Store and the room name are set up directly.
        Store.init(ctx); Api.rememberRoomName("!k:localhost", "资料群")
        val now = System.currentTimeMillis()
        // Five hits on the same keyword, each with a different msgtype, so each maps to its own
        // kind.
        Store.save("!k:localhost", listOf(ChatMsg("\$1", "@bob:localhost", "资料.pdf", now, false, "m.file"), ChatMsg("\$2", "@bob:localhost", "资料.zip", now, false, "m.file"),
            ChatMsg("\$3", "@bob:localhost", "整理资料", now, false, "rain.todo"), ChatMsg("\$4", "@bob:localhost", "资料员", now, false, "rain.contact"),
            ChatMsg("\$5", "@bob:localhost", "资料发你了", now, false)))
        // Every SearchKind except DATE comes up for the keyword.
        assertEquals(SearchKind.values().toSet() - SearchKind.DATE, Store.searchMessages("资料", "!k:localhost", 50).map { it.kind }.toSet())
        val day = java.text.SimpleDateFormat("yyyy-MM-dd").format(now)
        // Searching for today's date gives a single DATE hit, whose text names the day and the
        // room.
        assertEquals("$day 资料群 的聊天记录", Store.searchMessages(day, "!k:localhost", 50).single { it.kind == SearchKind.DATE }.msg.text)
    }

    @Test fun b13FavouritesFilterByCategoryEditAndRemove() {
        // One text favourite and one with a media url, so the "媒体" filter keeps only the second.
        alice; addFavorite(ctx, "@bob:localhost", "买牛奶", "", ""); addFavorite(ctx, "@bob:localhost", "旅行照片", "mxc://localhost/m1", "")
        login()
        click("我"); click("收藏"); waitFor("买牛奶")
        click("媒体"); until { rule.onAllNodesWithText("买牛奶").fetchSemanticsNodes().isEmpty() }
        // A 22-character category is cut to 20 and 61 tag characters are cut to 60 when saved.
        click("编辑"); rule.onNode(hasText("分类，例如", substring = true) and hasSetTextAction()).performTextReplacement("旅行".repeat(11))
        rule.onNode(hasText("标签，", substring = true) and hasSetTextAction()).performTextReplacement("t".repeat(61)); click("保存")
        assertEquals("旅行".repeat(10) to "t".repeat(60), loadFavorites(ctx).single { it.url.isNotBlank() }.run { category to tags })
        rule.onNodeWithText("全部").performClick(); rule.onAllNodes(hasText("取消收藏") and hasClickAction()).onFirst().performClick()
        // Removing the first shown favourite under "全部" leaves only the text one.
        assertEquals(listOf("买牛奶"), loadFavorites(ctx).map { it.text })
    }

    @Test fun b13FavouriteIsSentIntoChat() {
        val rid = dm(); say(bob, rid, "hi"); addFavorite(ctx, "@bob:localhost", "收藏的话", "", "")
        login()
        // Picks the favourite from the chat's "＋" panel, which sends its text into the room.
        click("hi"); click("＋"); click("收藏"); click("收藏的话")
        lastIs(rid, "收藏的话")
    }
}
