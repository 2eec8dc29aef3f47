/*
 * Drives SyncService against a StubServer. Two Peers set up a shared room and a friend request, a
 * reminder with due 1 is stored, the app logs in as alice, and the service is created. The test
 * waits for notify_ts before bob sends a message, then checks the shadow NotificationManager for
 * notifications about the message, the reminder and the friend request. Last, it stores the token
 * and checks that the revive receiver asks to start SyncService again.
 */
package com.dalvanix.jialian

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.dalvanix.jialian.server.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job A6: SyncService's /sync loop posts a notification for another user's message, a due reminder and a friend request. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * A new server is started for each test instance and stopped after the test.
     */
    private val server = StubServer().start()
    @After fun stop() = server.stop()

    /**
     * Polls by wall-clock time every 100 ms and fails with "timed out" after 15 seconds.
     */
    private fun waitUntil(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(100) }
    }

    @Test fun a6MessageFromAnotherUserAndDueReminderPostNotifications() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val prefs = app.getSharedPreferences("rain", Context.MODE_PRIVATE)
        // A due value of 1 is already in the past, so the reminder is due as soon as the service
        // checks.
        prefs.edit().putString("reminders", JSONArray().put(JSONObject().put("due", 1L).put("text", "开会")).toString()).commit()
        val alice = Peer(server.url, "alice")
        val bob = Peer(server.url, "bob")
        val rid = bob.call("POST", "/_matrix/client/v3/createRoom", JSONObject().put("invite", JSONArray().put("@alice:localhost"))).getString("room_id")
        alice.call("POST", "/_matrix/client/v3/join/$rid")
        bob.call("POST", "/friend/request", JSONObject().put("to", "alice").put("hello", "我是 bob"))
        Api.appCtx = app
        Api.loginSmart("alice", "secret1", server.url)
        val svc = Robolectric.buildService(SyncService::class.java).create()
        // bob's message is sent only after the service has written a nonzero notify_ts, so it
        // arrives once the service is running.
        waitUntil { prefs.getLong("notify_ts", 0L) > 0L }
        bob.call("PUT", "/_matrix/client/v3/rooms/$rid/send/m.room.message/t1", JSONObject().put("msgtype", "m.text").put("body", "晚上吃什么"))
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun posted(text: String) = nm.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT) == text }
        waitUntil { posted("晚上吃什么") != null }
        assertEquals("bob", posted("晚上吃什么")!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("消息提醒", posted("开会")!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        waitUntil { posted("bob 请求添加你为好友：我是 bob") != null }
        svc.destroy()
        // the revive alarm's receiver starts the service again while a token is stored
        prefs.edit().putString("token", Api.token).commit()
        // The receiver is called directly with the revive action, and nextStartedService shows
        // which service it asked to start.
        ReviveReceiver().onReceive(app, Intent(KeepAlive.ACTION_REVIVE))
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
