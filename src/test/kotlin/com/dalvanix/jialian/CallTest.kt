/*
 * Robolectric Compose tests of voice, video and group calls started from MainActivity, with alice
 * in the app. bob, carl and dave answer over the StubServer through RtcPeer, which carries their
 * org.webrtc side. Waits advance the main looper's clock 50 ms per poll for up to 30 seconds, so
 * delayed posts run. Several tests inject rain.call or rain.gcall messages into rooms directly and
 * start SyncService by hand so the app receives them. Results are read from Call, GroupCall and
 * the first call_log entry in the "rain" preferences.
 */
package com.dalvanix.jialian

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import com.dalvanix.jialian.server.StubServer
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs E1-E4: alice uses the app (from MainActivity); bob and carl answer through the server with their own org.webrtc peers. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class CallTest {
    // effects on the main thread, as in the app (the call screen toasts after its IO work)
    @get:Rule val rule = createAndroidComposeRule(MainActivity::class.java, Dispatchers.Main)
    /**
     * Field order matters: the server starts before the peers, which need server.url.
     */
    private val server = StubServer().start()
    private val alice = Peer(server.url, "alice")
    private val bob = Peer(server.url, "bob")

    /**
     * Call, GroupCall and RtcPeer are used without an instance, so this ends any call, group call
     * and peer connections before the next test.
     */
    @After fun stop() { Call.forceEnd(false); GroupCall.hangup(rule.activity); RtcPeer.closeAll(); server.stop() }

    /**
     * Takes the first clickable match, since a label can appear on more than one node.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    /** waits with the looper clock running, so the app's delayed posts (candidate batches) go out */
    private fun until(what: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); what() }
    private fun waitFor(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /** the round button above the label */
    private fun button(label: String) = rule.onNodeWithText(label).performTouchInput { click(Offset(centerX, -40f)) }
    /**
     * alice sends a friend request and p accepts it, so p is listed in alice's contacts.
     */
    private fun befriend(p: Peer) { alice.call("POST", "/friend/request", JSONObject().put("to", p.id)); p.call("POST", "/friend/accept", JSONObject().put("from", "alice")) }
    /**
     * Only the first call_log entry is read; with the "[]" default, getJSONObject(0) throws when
     * nothing was logged.
     */
    private fun log() = JSONArray(rule.activity.getSharedPreferences("rain", Context.MODE_PRIVATE).getString("call_log", "[]")).getJSONObject(0)

    /** logs alice in and starts a call to bob from his friend page */
    private fun login() {
        // bob is befriended before login so he is already in the contact list.
        befriend(bob)
        rule.onNodeWithText("服务器地址").performTextReplacement(server.url)
        rule.onNodeWithText("账号").performTextReplacement("alice"); rule.onNodeWithText("密码").performTextReplacement("secret1"); click("登录")
        waitFor("通讯录")
    }

    private fun callBob(kind: String, answer: Boolean = true): RtcPeer {
        // Goes through the contacts tab, bob's page and the call entry, then picks the kind and
        // waits for Call.state 1 before bob's RtcPeer is made.
        login(); click("通讯录"); waitFor("bob"); click("bob"); waitFor("音视频通话"); click("音视频通话"); click(kind)
        until { Call.state.intValue == 1 }
        return RtcPeer(bob, answer)
    }

    @Test fun e1VoiceCallConnectsMutesAndHangUpEndsBothSides() {
        rule.activity.getSharedPreferences("rain", Context.MODE_PRIVATE).edit().putBoolean("call_speaker", true).commit() // 来电默认免提
        val b = callBob("语音通话")
        // Waits for alice's Call.state 3 and for bob's own ICE state to reach CONNECTED.
        until { Call.state.intValue == 3 && b.ice == org.webrtc.PeerConnection.IceConnectionState.CONNECTED }
        waitFor("通话中 "); button("麦克风已开"); waitFor("麦克风已关"); button("扬声器已开"); waitFor("扬声器已关")
        // Clicks the first clickable node that has a "邀请" sibling, then waits until Call.minimized
        // is true and the in-call timer text has left the screen.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("邀请"))).onFirst().performClick(); until { Call.minimized.value && rule.onAllNodesWithText("通话中 ", substring = true).fetchSemanticsNodes().isEmpty() }
        rule.runOnUiThread { Call.minimized.value = false } // as a tap on the floating bubble does
        rule.onNodeWithTag("call_hangup").performClick()
        // The hang-up is confirmed from bob's side by a "hangup" among the signal types he
        // received.
        until { "hangup" in b.types() }
        assertEquals(0, Call.state.intValue)
        // The log entry for this voice call is connected true, video false, peer bob.
        assertEquals(listOf(true, false, "bob"), log().let { listOf(it.getBoolean("connected"), it.getBoolean("video"), it.getString("peer")) })
    }

    @Test fun e1RejectEndsTheCallersRing() {
        val b = callBob("语音通话", answer = false)
        until { "offer" in b.types() }; waitFor("正在呼叫…")
        // bob answers the offer he received with "reject", which has to end the caller's ring.
        b.reply(b.got.first { it.optString("type") == "offer" }, "reject")
        until { Call.state.intValue == 0 }
        assertTrue(rule.onAllNodesWithText("正在呼叫…").fetchSemanticsNodes().isEmpty())
        assertEquals(false, log().getBoolean("connected"))
    }

    @Test fun e2VideoCallAsksForTheCameraThenShowsBothVideos() {
        // The picker is shown directly through setContent, with a room from Api.createDirect,
        // rather than by going through bob's page.
        login(); val rid = Api.createDirect("bob")
        rule.runOnUiThread { rule.activity.setContent { CallTypePicker(rid, "bob", mutableStateOf(true)) } }
        click("视频通话")
        // lastRequestedPermission holds the picker's request, which has to ask for CAMERA alone.
        val req = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), req.requestedPermissions.toList())
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // The grant is delivered by calling onRequestPermissionsResult by hand on the UI thread
        // with the same request code.
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        until { Call.state.intValue == 1 }
        assertEquals(CallActivity::class.java.name, shadowOf(rule.activity.application).nextStartedActivity.component!!.className)
        // The start of CallActivity is only recorded, so the call screen is built separately here.
        val screen = Robolectric.buildActivity(CallActivity::class.java).setup().get()
        RtcPeer(bob); until { Call.state.intValue == 3 && Call.remoteVideo.value != null && Call.localVideoTrack.value != null }
        assertTrue(Screen.texts(screen).containsAll(listOf("bob", "翻转")))
        // After switchCamera the capturer has to report device name "0".
        Call.switchCamera(); assertEquals("0", Call.capturer!!.deviceName)
        Call.hangup(screen); until { screen.isFinishing }
        assertTrue(log().getBoolean("video"))
    }

    @Test fun e3MissedCallIsLoggedAndRedials() {
        login()
        // bob creates a room inviting alice, and alice joins it so signals reach her.
        val rid = bob.call("POST", "/_matrix/client/v3/createRoom", JSONObject().put("invite", JSONArray().put("@alice:localhost"))).getString("room_id")
        alice.call("POST", "/_matrix/client/v3/join/$rid")
        // Sends a rain.call signal from bob with callId c1, video false and an empty sdp.
        fun send(type: String) = bob.call("PUT", "/_matrix/client/v3/rooms/$rid/send/m.room.message/$type", JSONObject().put("msgtype", "rain.call")
            .put("type", type).put("callId", "c1").put("video", false).put("sdp", "").put("from", "@bob:localhost"))
        // The transaction id is the text's hashCode, so each different text gets its own id.
        fun say(text: String) = bob.call("PUT", "/_matrix/client/v3/rooms/$rid/send/m.room.message/${text.hashCode()}", JSONObject().put("msgtype", "m.text").put("body", text))
        // the offer comes while bob's chat is open and has read it: it still rings
        say("在吗"); waitFor("在吗"); click("在吗"); send("offer"); say("接电话"); waitFor("接电话")
        // SyncService is created by hand so it picks up the offer and shows the incoming-call
        // text.
        val svc = Robolectric.buildService(SyncService::class.java).create(); waitFor("邀请你语音通话")
        // bob's cancel before any answer ends the call, and only then is the service destroyed.
        send("cancel"); until { Call.state.intValue == 0 }; svc.destroy()
        click("‹"); click("我"); click("通话记录")
        // The missed call is listed in the call log, and tapping bob redials into the same room
        // rid.
        waitFor("语音呼入 · 未接"); click("bob")
        until { Call.state.intValue == 1 && Call.roomId.value == rid }
    }

    @Test fun e4CallTurnsIntoAGroupCallOfThree() {
        // carl is befriended before the call so he appears in the invite list.
        val carl = Peer(server.url, "carl"); befriend(carl)
        val b = callBob("语音通话"); until { Call.state.intValue == 3 }
        click("邀请"); waitFor("carl"); click("carl")
        // Inviting carl turns the direct call into a group call: GroupCall becomes active and bob
        // receives a hangup on the direct call.
        until { GroupCall.state.intValue == GroupCall.STATE_ACTIVE && "hangup" in b.types() }
        // New RtcPeers for bob and carl handle the group invites.
        val peers = listOf(RtcPeer(bob), RtcPeer(carl))
        // Each peer waits for its invite and accepts the first signal it got, naming alice as a
        // participant.
        for (p in peers) { until { "invite" in p.types() }; p.reply(p.got.first(), "accept") { put("participants", JSONArray().put("alice")) } }
        until { GroupCall.connectedCount() == 3 }
        waitFor("群通话 3/3 人"); click("结束")
        // Ending the group call has to reach both peers as "end".
        until { peers.all { "end" in it.types() } }
        assertEquals(0, GroupCall.state.intValue)
    }

    @Test fun e4GroupInviteRefusedBeforeItsPollStartsLeavesTheNextOneWorking() {
        login()
        // alice's group room invites bob; bob then rings alice with rain.gcall invites.
        val rid = alice.call("POST", "/_matrix/client/v3/createRoom", JSONObject().put("name", "周末爬山群").put("invite", JSONArray().put("@bob:localhost"))).getString("room_id")
        val b = RtcPeer(bob)
        fun invite(id: String) = bob.call("PUT", "/_matrix/client/v3/rooms/$rid/send/m.room.message/$id", JSONObject().put("msgtype", "rain.gcall")
            .put("type", "invite").put("callId", id).put("host", "bob").put("participants", JSONArray().put("bob")))
        // the member names the ringing side loads before its poll starts are held until 拒绝 is done
        val members = "/_matrix/client/v3/rooms/$rid/joined_members"; val held = java.util.concurrent.CountDownLatch(1)
        // Each joined_members request blocks on the latch and then gets a 404, so the first ring's
        // member load cannot finish until after "拒绝".
        server.http.createContext(members) { ex -> held.await(); ex.sendResponseHeaders(404, -1); ex.close() }
        val svc = Robolectric.buildService(SyncService::class.java).create()
        // g1 is refused while its member load is still held, and the state has to return to idle
        // anyway.
        invite("g1"); waitFor("接听"); click("拒绝"); until { GroupCall.state.intValue == GroupCall.STATE_IDLE }
        // Releasing the latch lets the held request end with 404, and removing the context lets
        // later requests reach the server's other handlers.
        held.countDown(); server.http.removeContext(members)
        invite("g2"); waitFor("接听"); click("接听")
        // The second invite has to ring and connect, with two connected and bob's ICE CONNECTED.
        until { GroupCall.connectedCount() == 2 && b.ice == org.webrtc.PeerConnection.IceConnectionState.CONNECTED }
        svc.destroy()
    }

    /** a group room of alice's with [members] joined, and a rain.gcall signal that a member sends to it (of this test's own call, as ended ids are kept) */
    private fun groupRoom(vararg members: Peer): String = alice.call("POST", "/_matrix/client/v3/createRoom", JSONObject().put("name", "周末爬山群")
        .put("invite", JSONArray(members.map { "@${it.id}:localhost" }))).getString("room_id").also { rid -> members.forEach { it.call("POST", "/_matrix/client/v3/join/$rid") } }
    /**
     * Sends a rain.gcall signal from p with a random transaction id, this instance's gid as
     * callId, and bob named as host.
     */
    private fun gcall(rid: String, p: Peer, type: String, vararg participants: String) = p.call("PUT", "/_matrix/client/v3/rooms/$rid/send/m.room.message/${java.util.UUID.randomUUID()}",
        JSONObject().put("msgtype", "rain.gcall").put("type", type).put("callId", gid).put("host", "bob").put("participants", JSONArray(participants.toList())))
    /**
     * gid is read when gcall runs, so it is set by the time any test sends a signal, even though
     * it is declared after gcall.
     */
    private val gid = java.util.UUID.randomUUID().toString()

    @Test fun e4RingingMemberWaitsForItsAcceptAndStopsRingingOnEnd() {
        login(); val carl = Peer(server.url, "carl"); val dave = Peer(server.url, "dave"); val rid = groupRoom(bob, carl, dave)
        val svc = Robolectric.buildService(SyncService::class.java).create()
        // bob's invite lists bob and dave, so alice rings.
        gcall(rid, bob, "invite", "bob", "dave"); waitFor("接听")
        // carl ("alice" sorts lower) accepts while alice rings; dave's leave after it shows that alice has handled it
        gcall(rid, carl, "accept", "bob", "carl"); gcall(rid, dave, "leave")
        // carl's accept adds him to the participants and dave's leave removes him, while alice is
        // still ringing.
        until { "carl" in GroupCall.participants && "dave" !in GroupCall.participants }
        // No peer is connected until alice accepts.
        assertTrue(GroupCall.connectedPeers.isEmpty())
        assertEquals(GroupCall.STATE_INCOMING, GroupCall.state.intValue)
        gcall(rid, bob, "end"); until { GroupCall.state.intValue == GroupCall.STATE_IDLE } // the host ends it: the ringing stops
        svc.destroy()
    }

    @Test fun e4FourthMemberJoinsACallOfThree() {
        login(); val rid = groupRoom(bob)
        val svc = Robolectric.buildService(SyncService::class.java).create()
        // The invite lists four participants, and the state is checked right after the click, with
        // no wait.
        gcall(rid, bob, "invite", "bob", "carl", "dave"); waitFor("接听"); click("接听")
        assertEquals(GroupCall.STATE_ACTIVE, GroupCall.state.intValue)
        svc.destroy()
    }
}
