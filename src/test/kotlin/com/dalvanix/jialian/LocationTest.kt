/*
 * Drives the app's location features through the UI on Robolectric with a simulated GPS fix, while
 * the peer account bob acts only through HTTP calls to the test server. Each test makes its own
 * StubServer instance; it is started at construction and stopped after the test. Chat tests first
 * call openChat, which has bob create and message a direct room, places the host, logs alice in
 * and opens that chat. Results are checked by reading the room's events back as bob, or the
 * server's nearby and hello endpoints. The class-level helpers depend on this order of setup.
 */
package com.dalvanix.jialian

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dalvanix.jialian.server.StubServer
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val M = "/_matrix/client/v3"

/** Jobs I1-I3 and C8 from MainActivity with a location set on the host (near 天安门); bob acts through HTTP. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LocationTest {
    /**
     * Effects launched from the composition resume on the main dispatcher, so the looper-driven
     * waits in the rule's helpers can run them.
     */
    @get:Rule val rule = createAndroidComposeRule(MainActivity::class.java, Dispatchers.Main)
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh server.
     */
    private val server = StubServer().start()
    private val alice by lazy { Peer(server.url, "alice") }
    private val bob by lazy { Peer(server.url, "bob") }

    @After fun stop() = server.stop()

    private fun locateHost() {
        // Grants both location permissions on the shadow application;
        // c8WithoutPermissionAsksAndShowsNothing skips this helper so that the app must ask.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(rule.activity.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix has 8 m accuracy and the current wall-clock time as its timestamp.
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.9042; longitude = 116.3976; accuracy = 8f; time = System.currentTimeMillis() })
    }
    private fun openChat(): String {
        // Touches alice first, then bob creates a direct room inviting her and the room id is read
        // from the reply.
        alice; val rid = bob.call("POST", "$M/createRoom", JSONObject().put("is_direct", true).put("invite", JSONArray().put("@alice:localhost"))).getString("room_id")
        // Alice joins over HTTP, then bob sends a text with transaction id t1, which gives the
        // chat a message alice can click on.
        alice.call("POST", "$M/join/$rid"); bob.call("PUT", "$M/rooms/$rid/send/m.room.message/t1", JSONObject().put("msgtype", "m.text").put("body", "在哪"))
        // The host is placed and alice logged in before the UI is used; clicking bob's message
        // text then opens the chat.
        locateHost(); rule.login(server, "alice"); rule.click("在哪"); return rid
    }
    /**
     * Reads the latest 50 events as bob and keeps those of one type; tests poll this inside
     * rule.until, since sends reach the server asynchronously.
     */
    private fun events(rid: String, type: String) = bob.call("GET", "$M/rooms/$rid/messages?limit=50", null).getJSONArray("chunk")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.filter { it.getString("type") == type } }
    private fun pickerSearch(word: String) {
        // Opens the picker from the '+' sheet and waits for its send button.
        rule.click("＋"); rule.click("位置"); rule.click("发送位置"); rule.waitFor("发送这个位置")
        // my own position is located first; a pick made before it lands would be moved back
        rule.until { rule.onAllNodesWithText("正在获取地址…").fetchSemanticsNodes().isEmpty() }
        // Limited to nodes inside the dialog, because the chat screen behind it has its own text
        // field and onNode needs exactly one match.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(word)
        rule.onNode(hasText("搜索") and hasAnyAncestor(isDialog())).performClick()
    }
    private fun openNearby() { rule.click("发现"); rule.click("附近的人") }

    @Test fun i1SearchesPlaceAndSendsIt() {
        val rid = openChat()
        pickerSearch("王府井")
        rule.click("王府井书店")
        rule.click("发送这个位置")
        // Waits for the named message first, so the m.location lookup on the next line finds the
        // sent event.
        rule.until { events(rid, "m.room.message").any { it.getJSONObject("content").optString("name") == "王府井书店" } }
        val c = events(rid, "m.room.message").first { it.getJSONObject("content").optString("msgtype") == "m.location" }.getJSONObject("content")
        // The place's coordinates appear twice in the URI, once in the path and once as the q
        // parameter, with six decimals each.
        assertEquals("geo:39.911862,116.411303?q=39.911862,116.411303", c.getString("geo_uri"))
        rule.waitFor("查看地图 ›")
    }

    @Test fun i1EmptySearchSaysNothingFound() {
        openChat(); pickerSearch("火星基地")
        // A search word with no hits must show the empty-result text instead of a list.
        rule.waitFor("没有找到相关地点")
    }

    @Test fun i1MapPickDialogSendsFirstHit() {
        val rid = openChat()
        rule.click("＋"); rule.click("位置"); rule.click("地图选点"); rule.waitFor("搜索地址、地标")
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("天安门")
        // Also requires a click action, so that only the clickable node labelled exactly 搜索 inside
        // the dialog is matched.
        rule.onNode(hasText("搜索") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        rule.waitFor("找到 1 个地点")
        rule.onNode(hasText("发送") and hasAnyAncestor(isDialog())).performClick()
        // Succeeds only when an event with the expected geo URI has arrived.
        rule.until { events(rid, "m.room.message").any { it.getJSONObject("content").optString("geo_uri") == "geo:39.903182,116.397755?q=39.903182,116.397755" } }
    }

    @Test fun i2CardOpensMapLink() {
        val rid = openChat()
        // Bob sends a location card with name and address; its geo URI gives latitude first and
        // then longitude.
        bob.call("PUT", "$M/rooms/$rid/send/m.room.message/t2", JSONObject().put("msgtype", "m.location").put("body", "外滩")
            .put("geo_uri", "geo:31.240417,121.490317").put("name", "外滩").put("address", "上海市黄浦区中山东一路"))
        rule.click("查看地图 ›")
        val i = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        // The map link reverses the geo URI's order: position=121.490317,31.240417 is longitude,
        // then latitude. The name is percent-encoded.
        assertEquals("https://uri.amap.com/marker?position=121.490317,31.240417&name=%E5%A4%96%E6%BB%A9&callnative=1", i.dataString)
    }

    @Test fun i3SharesLiveLocationAndStops() {
        val rid = openChat()
        // Starts bob's live share in session b1 with a fix timestamped now; lat and lng are sent
        // as strings.
        bob.call("PUT", "$M/rooms/$rid/send/rain.live_location/t3", JSONObject().put("action", "start").put("session", "b1")
            .put("lat", "39.9087").put("lng", "116.3975").put("ts", System.currentTimeMillis()).put("name", "bob"))
        rule.click("对方正在共享实时位置")
        // Two people are sharing: bob and alice, who joined by tapping the banner.
        rule.waitFor("2 人正在共享")
        rule.until { events(rid, "rain.live_location").any { it.getString("sender") == "@alice:localhost" && it.getJSONObject("content").optString("action") == "start" } }
        rule.click("停止共享")
        // Stopping must post alice's own event with action stop.
        rule.until { events(rid, "rain.live_location").any { it.getString("sender") == "@alice:localhost" && it.getJSONObject("content").optString("action") == "stop" } }
    }

    @Test fun i3PeerThatStopsSendingDropsOffAfterItsLastFix() {
        val rid = openChat()
        bob.call("PUT", "$M/rooms/$rid/send/rain.live_location/t3", JSONObject().put("action", "start").put("session", "b1")
            .put("lat", "39.9087").put("lng", "116.3975").put("ts", System.currentTimeMillis() - 40_000).put("name", "bob"))
        rule.waitFor("对方正在共享实时位置")
        rule.until { rule.onAllNodesWithText("对方正在共享实时位置").fetchSemanticsNodes().isEmpty() } // no fix for 45 s: gone
    }

    @Test fun c8SeesBobNearbySaysHelloGetsReplyAddsFriendTurnsOff() {
        // Bob's fix is 0.0045° of latitude north of the host (39.9087 vs 39.9042), roughly 500 m,
        // so he appears among the nearby people.
        alice; bob.call("POST", "/location/push", JSONObject().put("lat", 39.9087).put("lng", 116.3975))
        bob.call("POST", "/hello/send", JSONObject().put("to", "alice").put("text", "嗨"))
        locateHost(); rule.login(server, "alice"); openNearby()
        rule.waitFor("bob 向你打招呼：嗨"); rule.click("回复")
        rule.onNode(hasSetTextAction()).performTextInput("你好呀"); rule.click("发送")
        // Checks the first item of bob's hello list, which holds the reply alice typed.
        rule.until { bob.call("POST", "/hello/list").getJSONArray("items").getJSONObject(0).optString("reply") == "你好呀" }
        // Opens bob's entry through its distance text, then greets him.
        rule.click("米以内"); rule.click("打招呼")
        rule.onNode(hasSetTextAction()).performTextInput("一起吃饭吗"); rule.click("发送")
        rule.until { bob.call("POST", "/hello/list").getJSONArray("items").getJSONObject(0).optString("text") == "一起吃饭吗" }
        bob.call("POST", "/hello/reply", JSONObject().put("to", "alice").put("text", "好啊"))
        rule.click("刷新"); rule.waitFor("回复：好啊"); rule.click("加为好友")
        // Adding the friend must leave exactly one request in bob's list.
        rule.until { bob.call("POST", "/friend/requests").getJSONArray("items").length() == 1 }
        rule.click("清除位置")
        // Clearing alice's location must take her out of the nearby list bob sees.
        rule.until { bob.call("POST", "/nearby/list").getJSONArray("items").length() == 0 }
    }

    @Test fun c8BlockedUserIsHidden() {
        bob.call("POST", "/location/push", JSONObject().put("lat", 39.9087).put("lng", 116.3975))
        locateHost(); alice; rule.login(server, "alice"); openNearby()
        rule.click("米以内"); rule.click("屏蔽")
        rule.waitFor("附近暂时没有人")
        // Blocking also hides alice from bob, so bob's nearby list is empty.
        assertEquals(0, bob.call("POST", "/nearby/list").getJSONArray("items").length())
    }

    @Test fun c8WithoutPermissionAsksAndShowsNothing() {
        bob.call("POST", "/location/push", JSONObject().put("lat", 39.9087).put("lng", 116.3975))
        alice; rule.login(server, "alice"); openNearby()
        rule.waitFor("未开启位置权限")
        assertTrue(rule.onAllNodesWithText("米以内", substring = true).fetchSemanticsNodes().isEmpty())
        // Without a grant the app requests permission, with fine location as the first permission
        // asked for.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(rule.activity).lastRequestedPermission.requestedPermissions[0])
    }
}
