/*
 * Posts one feedback entry and, on any exception, appends it to the "feedback_queue" JSON array in
 * the "rain" preferences. Both paths clear the input and set a tip, and busy is reset afterwards.
 */
package com.dalvanix.jialian

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts trimmedText rather than text.value; text is only cleared, on both outcomes.
 */
suspend fun submitFeedback(
    ctx: Context,
    trimmedText: String,
    kind: MutableState<String>,
    text: MutableState<String>,
    tip: MutableState<String>,
    mine: MutableState<List<JSONObject>>,
    busy: MutableState<Boolean>
) {
    try {
        val diag = feedbackDiag(ctx)
        // Diag is gathered before the network call, which runs on the IO dispatcher.
        withContext(Dispatchers.IO) { Api.social("/feedback", JSONObject().put("kind", kind.value).put("text", trimmedText).put("diag", diag)) }
        text.value = ""
        tip.value = "已提交，谢谢反馈！"
        // Only a successful post refreshes the user's feedback list.
        loadFeedbackMine(mine)
    } catch (e: Exception) {
        val sp = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE)
        // A missing or null entry starts an empty queue.
        val q = JSONArray(sp.getString("feedback_queue", "[]") ?: "[]")
        // Diag is gathered again here because the earlier value is out of scope.
        q.put(JSONObject().put("kind", kind.value).put("text", trimmedText).put("diag", feedbackDiag(ctx)))
        sp.edit().putString("feedback_queue", q.toString()).apply()
        text.value = ""
        tip.value = "已保存，联网后会自动补发"
    }
    // Runs after either branch has finished.
    busy.value = false
}
