/*
 * Tests pieces joined into the running app through MainActivity, while other users act over HTTP.
 * It covers call-record bubbles, adding friends by id, settings rows, profile details, sending
 * audio files, m.direct account data, power repair, the keyboard and the status bar color. The
 * helpers post call records as bob, answer activity-for-result requests with a uri, put files into
 * the media store with their bytes, and read alice's stored profile. Call keeps state across
 * tests, so every test ends any call it left running.
 */
package com.dalvanix.jialian

import android.graphics.Color
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val M = "/_matrix/client/v3"

/** First-commit pieces joined to the running app (call-record bubble, add-by-id, settings rows, more info, audio file,
 *  m.direct, power repair, keyboard, status bar), each through MainActivity; other users act over HTTP. */
@RunWith(RobolectricTestRunner::class)
class JoinsTest : ChatRig() {
    /**
     * Call's state lives outside the test instance, so a call started here would otherwise carry
     * into the next test.
     */
    @After fun endCall() = Call.forceEnd(false)

    /**
     * Posts a rain.callrec message from bob. The transaction id comes from the body's hash, so
     * different bodies get different ids.
     */
    private fun callrec(rid: String, body: String) =
        bob.call("PUT", "$M/rooms/$rid/send/m.room.message/r${body.hashCode()}", JSONObject().put("msgtype", "rain.callrec").put("body", body))
    private fun field(text: String) = rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text)
    /**
     * Waits until the app has started an activity for a result, then returns RESULT_OK with the
     * given uri as data.
     */
    private fun answer(data: android.net.Uri) = shadowOf(rule.activity).run {
        // Keeps the first request found, since nextStartedActivityForResult is polled again on
        // each try until one appears.
        var req = nextStartedActivityForResult; until { req = req ?: nextStartedActivityForResult; req != null }
        receiveResult(req.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(data))
    }
    /** a file in the device's audio library, its bytes served for its uri */
    private fun audioFile(bytes: ByteArray) = content(ctx.contentResolver.insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        android.content.ContentValues().apply { put("title", "歌") })!!.toString(), bytes)
    /**
     * Reads alice's stored profile under the server's data lock and returns a reparsed copy. It
     * returns an empty object when she has none.
     */
    private fun profile() = synchronized(server.data.lock) { JSONObject(server.data.profiles["alice"]?.toString() ?: "{}") }

    @Test fun e1CallRecordInADirectChatCallsBack() {
        // Tapping the call record in a direct chat and picking voice must start a voice call in
        // that same room, with state 1.
        val rid = open(); callrec(rid, "忙线未接听")
        click("📞 忙线未接听"); click("语音通话")
        until { Call.state.intValue == 1 && Call.roomId.value == rid && !Call.isVideo.value }
    }

    @Test fun e1CallRecordInAGroupCallsThePickedMember() {
        alice; val carol = Peer(server.url, "carol")
        val gid = bob.call("POST", "$M/createRoom", JSONObject().put("name", "家").put("invite", JSONArray().put("@alice:localhost").put("@carol:localhost"))).getString("room_id")
        alice.call("POST", "$M/join/$gid"); carol.call("POST", "$M/join/$gid"); callrec(gid, "群通话 0:05（3人）")
        rule.login(server, "alice"); click("群通话 0:05（3人）"); click("📞 群通话 0:05（3人）"); click("carol")
        // Picking carol must start the call in a room other than the group. That room must then be
        // among carol's pending invites.
        until { Call.state.intValue == 1 && Call.roomId.value.isNotEmpty() && Call.roomId.value != gid }
        val dm = carol.call("GET", "$M/sync", null).getJSONObject("rooms").getJSONObject("invite")
        assertEquals(true, dm.has(Call.roomId.value))
    }

    @Test fun h2PickedAudioFileIsSentAndAnOversizedOneRefused() {
        // The 3000-byte file must come back unchanged from the sent m.audio url.
        val rid = open(); val bytes = ByteArray(3000) { 4 }
        click("＋"); click("音乐文件"); answer(audioFile(bytes))
        assertArrayEquals(bytes, fetch(lastOf(rid, "m.audio").getString("url")))
        // With the limit lowered to 1000, the same file must be refused with the "文件太大" toast.
        Media.maxBytes = 1000; click("＋"); click("音乐文件"); answer(audioFile(bytes))
        until { RainToast.current?.text == "文件太大" }
    }

    @Test fun b3TapOnTheInputAsksForTheKeyboardAndDirectRoomsGoToMDirect() {
        open(); rule.onAllNodes(hasSetTextAction()).onLast().performClick()
        // Tapping the last input must bring up the soft keyboard on the shadowed input manager.
        until { shadowOf(ctx.getSystemService(InputMethodManager::class.java)).isSoftInputVisible }
        val carl = Peer(server.url, "carl"); alice.call("POST", "/friend/request", JSONObject().put("to", "carl")); carl.call("POST", "/friend/accept", JSONObject().put("from", "alice"))
        // A direct room made with Api.createDirect must be listed first under carl in alice's
        // m.direct account data.
        val rid = Api.createDirect("carl")
        assertEquals(rid, alice.call("GET", "$M/user/@alice:localhost/account_data/m.direct", null).getJSONArray("@carl:localhost").getString(0))
    }

    @Test fun c3AddByIdFromTheChatListMenu() {
        alice; bob; rule.login(server, "alice")
        // The menu dialog must refuse an unknown id. Adding bob must leave exactly one pending
        // request with him.
        click("＋"); click("添加好友"); field("nobody"); click("添加"); waitFor("该用户不存在")
        field("bob"); click("添加")
        until { bob.call("POST", "/friend/requests").getJSONArray("items").length() == 1 }
        assertEquals(Color.parseColor("#F7F7F7"), rule.activity.window.statusBarColor) // A1: the bars follow the light theme
    }

    @Test fun k2SettingsRowsOpenInvitesAndLicences() {
        alice; rule.login(server, "alice"); click("我"); click("设置")
        click("邀请好友"); waitFor("邀请朋友一起用 rain")
        // Goes back from the invite page to settings.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        click("开源许可"); waitFor("Jetpack Compose 1.7.6（Apache-2.0）")
    }

    @Test fun k1RegionAndSignatureSaveThroughMoreInfo() {
        alice; rule.login(server, "alice"); click("我"); click("rain 号：alice")
        // Both replacements hit the last editable field. The region saved to the server must still
        // be "杭州" after the 31-character second entry.
        click("地区"); field("杭州"); field("很".repeat(31)); click("保存")
        until { profile().optString("region") == "杭州" }
        click("个性签名"); field("早睡早起"); click("保存"); until { profile().optString("signature") == "早睡早起" }
    }

    /**
     * bob created the room but set his own level to 50 and alice's to 100. Opening the group info
     * as alice must bring bob back to 100.
     */
    @Test fun d3GroupInfoGivesTheCreatorBackItsPower() {
        alice; val carol = Peer(server.url, "carol")
        val rid = bob.call("POST", "$M/createRoom", JSONObject().put("name", "周末群").put("invite", JSONArray().put("@alice:localhost").put("@carol:localhost"))).getString("room_id")
        alice.call("POST", "$M/join/$rid"); carol.call("POST", "$M/join/$rid"); bob.call("PUT", "$M/rooms/$rid/send/m.room.message/1", JSONObject().put("msgtype", "m.text").put("body", "开会"))
        bob.call("PUT", "$M/rooms/$rid/state/m.room.power_levels", JSONObject().put("users", JSONObject().put("@bob:localhost", 50).put("@alice:localhost", 100)))
        rule.login(server, "alice"); click("开会"); click("…")
        until { bob.call("GET", "$M/rooms/$rid/state/m.room.power_levels", null).getJSONObject("users").optInt("@bob:localhost") == 100 }
    }
}
