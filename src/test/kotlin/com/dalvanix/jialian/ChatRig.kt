/*
 * Base for tests that need the Compose rule, a StubServer started per instance, and alice and bob
 * created lazily. It also provides waits that advance the main looper 200 ms per poll for up to 20
 * seconds. open() grants media and audio permissions, fakes a connected Wi-Fi network, logs bob in
 * for bobToken, and has bob create a direct room with alice and post "hi". It then stores alice's
 * token in the "rain" preferences and recreates the activity, so the app starts logged in. last
 * and lastOf read the newest message as bob, and fetch downloads media with bobToken.
 */
package com.dalvanix.jialian

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import com.dalvanix.jialian.server.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Client API prefix, private to this file, so ChatTest can declare its own.
 */
private const val M = "/_matrix/client/v3"

/** Shared by MediaTest and MusicTest: the app from MainActivity, alice logged in with bob's direct room open, looper-stepping waits. */
@OptIn(ExperimentalTestApi::class)
abstract class ChatRig {
    /**
     * Effects resume on the main dispatcher, as they do in the app.
     */
    @get:Rule val rule = createAndroidComposeRule(MainActivity::class.java, Dispatchers.Main)
    val server = StubServer().start()
    val ctx: Context get() = rule.activity.applicationContext
    /**
     * lazy, so the Peer is created only when first used; open() uses both peers before it logs
     * anyone in.
     */
    val alice by lazy { Peer(server.url, "alice") }
    val bob by lazy { Peer(server.url, "bob") }
    /**
     * Stays empty until open() logs bob in.
     */
    var bobToken = ""

    // the limits the app fetched stay in the process for the next test
    @After fun stop() { server.stop(); Media.maxBytes = 100L shl 20; forgetFileProviderRoots() }

    fun until(what: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); what() }
    fun waitFor(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for the text, then fires OnClick on the last clickable match through the semantics
     * action instead of a touch.
     */
    fun click(text: String) { waitFor(text); rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick) }
    fun last(rid: String) = bob.call("GET", "$M/rooms/$rid/messages?limit=1", null).getJSONArray("chunk").getJSONObject(0).getJSONObject("content")
    /**
     * Polls until the newest message has the given msgtype, then reads it once more to return it.
     */
    fun lastOf(rid: String, type: String): JSONObject { until { last(rid).optString("msgtype") == type }; return last(rid) }
    /** bob downloads a message's media with his token */
    fun fetch(url: String): ByteArray = (URL(server.url + url).openConnection() as HttpURLConnection).run {
        // HttpURLConnection fails on a non-2xx response when inputStream is read, so a refused
        // download throws here.
        setRequestProperty("Authorization", "Bearer $bobToken"); inputStream.use { it.readBytes() } }

    /** bytes served for a content uri */
    fun content(uri: String, bytes: ByteArray) = Uri.parse(uri).also { u -> shadowOf(ctx.contentResolver).registerInputStreamSupplier(u) { bytes.inputStream() } }
    /** alice logged in (stored token) with bob's direct room open */
    fun open(): String {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO)
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Using alice and bob first creates their accounts, and only then does bob log in for his
        // token.
        alice; bob; bobToken = http(server.url, "POST", "$M/login", JSONObject().put("identifier", JSONObject().put("user", "bob")).put("password", "secret1")).getString("access_token")
        val rid = bob.call("POST", "$M/createRoom", JSONObject().put("is_direct", true).put("invite", JSONArray().put("@alice:localhost"))).getString("room_id")
        alice.call("POST", "$M/join/$rid"); bob.call("PUT", "$M/rooms/$rid/send/m.room.message/1", JSONObject().put("msgtype", "m.text").put("body", "hi"))
        val tok = http(server.url, "POST", "$M/login", JSONObject().put("identifier", JSONObject().put("user", "alice")).put("password", "secret1")).getString("access_token")
        // The token, userId and base are committed before recreate, so the new activity starts
        // logged in as alice.
        ctx.getSharedPreferences("rain", Context.MODE_PRIVATE).edit().putString("base", server.url).putString("token", tok).putString("userId", "@alice:localhost").commit()
        rule.activityRule.scenario.recreate()
        // Opening the chat by its "hi" line and waiting for the emoji button confirms the chat
        // screen is showing.
        click("hi"); waitFor("😊")
        return rid
    }
}
