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
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** The steps ChatTest / GroupsTest / MeTest each write for themselves, shared: looper-stepping waits, clicks, login by stored token. */
class AppSteps(val rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>, val server: StubServer) {
    val ctx: Context get() = rule.activity.applicationContext
    fun until(what: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); what() }
    fun waitFor(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    fun click(text: String) { waitFor(text); rule.onNode(hasText(text, substring = true) and hasClickAction()).performClick() }
    /** the app logs in as user (stored token, connected network) and shows the chat list */
    fun login(user: String) {
        shadowOf(ctx.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val tok = http(server.url, "POST", "/_matrix/client/v3/login", JSONObject().put("identifier", JSONObject().put("user", user)).put("password", "secret1")).getString("access_token")
        ctx.getSharedPreferences("rain", Context.MODE_PRIVATE).edit().putString("base", server.url)
            .putString("token", tok).putString("userId", "@$user:localhost").commit()
        rule.activityRule.scenario.recreate()
    }
}
