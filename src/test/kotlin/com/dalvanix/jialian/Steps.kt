package com.dalvanix.jialian

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.dalvanix.jialian.server.StubServer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

/** Shared steps for tests on MainActivity (rule made with Dispatchers.Main as in ChatTest). */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** waits while letting the main looper's clock run, so effects resumed on the main thread come round */
fun AppRule.until(what: () -> Boolean) = waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); what() }
fun AppRule.waitFor(text: String) = until { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
fun AppRule.click(text: String) { waitFor(text); onNode(hasText(text, substring = true) and hasClickAction()).performClick() }

/** registers `id`, logs the app in as it on a connected network (stored token + recreate); returns its token */
fun AppRule.loginAs(server: StubServer, id: String): String { Peer(server.url, id); return login(server, id) }

/** logs the app in as the registered user `id` (password secret1) on a connected network */
fun AppRule.login(server: StubServer, id: String): String {
    shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    val tok = http(server.url, "POST", "/_matrix/client/v3/login", JSONObject().put("identifier", JSONObject().put("user", id)).put("password", "secret1")).getString("access_token")
    activity.getSharedPreferences("rain", Context.MODE_PRIVATE).edit().putString("base", server.url).putString("token", tok).putString("userId", "@$id:localhost").commit()
    activityRule.scenario.recreate()
    return tok
}
