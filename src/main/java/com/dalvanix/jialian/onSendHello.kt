/*
 * Checks the typed hello text, clears the hello target, then launches sendHelloAndReload in the
 * scope, so it returns without waiting.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun onSendHello(
    ctx: Context,
    target: JSONObject,
    scope: CoroutineScope,
    text: MutableState<String>,
    helloTarget: MutableState<JSONObject?>,
    items: MutableState<List<JSONObject>>,
    strangers: MutableState<List<JSONObject>>,
    updatedAt: MutableLongState,
    msg: MutableState<String>,
) {
    val v = text.value.trim()
    // The text is trimmed first, so input of only spaces is rejected.
    if (v.isBlank()) {
        RainToast.error(ctx, "内容不能为空")
        return
    }
    val to = target.optString("user")
    // Cleared before the launch, so the target closes even if sending fails.
    helloTarget.value = null
    scope.launch {
        sendHelloAndReload(ctx, to, v, items, strangers, updatedAt, msg)
    }
}
