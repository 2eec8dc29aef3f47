package com.dalvanix.jialian

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Shared steps for tests that drive MainActivity: looper-stepping waits, clicks by text, answers to started activities, login by stored token. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class UiSteps(private val rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    fun until(c: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); c() }
    fun waitFor(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    fun click(text: String) { waitFor(text); rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick) }
    /** answers the activity the app started for a result (a picker) */
    fun answer(data: Intent) {
        val act = shadowOf(rule.activity); var req = act.nextStartedActivityForResult
        until { req = req ?: act.nextStartedActivityForResult; req != null }
        act.receiveResult(req.intent, Activity.RESULT_OK, data)
    }
    /** a content uri whose bytes the resolver serves */
    fun content(uri: String, bytes: ByteArray): Uri = Uri.parse(uri).also { u -> shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(u) { bytes.inputStream() } }
    fun png(w: Int, h: Int = 30): ByteArray = ByteArrayOutputStream().also { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    /** the registered user id (password secret1) logged in by stored token */
    fun login(base: String, id: String) {
        val tok = http(base, "POST", "/_matrix/client/v3/login", JSONObject().put("identifier", JSONObject().put("user", id)).put("password", "secret1")).getString("access_token")
        rule.activity.getSharedPreferences("rain", Context.MODE_PRIVATE).edit().putString("base", base).putString("token", tok).putString("userId", "@$id:localhost").commit()
        rule.activityRule.scenario.recreate()
    }
}
