/*
 * Blocks the stranger described by the JSON record when invoked as a click callback. It first
 * closes the detail view, then posts the stranger's "user" value to the block endpoint on the IO
 * dispatcher. On success it shows a toast and calls loadNearby with the shared list states; any
 * exception shows a short toast with its message instead.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class LocationScreenBlockAction(
    private val stranger: JSONObject,
    private val scope: CoroutineScope,
    private val strangerDetail: MutableState<JSONObject?>,
    private val ctx: Context,
    private val items: MutableState<List<JSONObject>>,
    private val strangers: MutableState<List<JSONObject>>,
    private val updatedAt: MutableLongState,
    private val msg: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val to = stranger.optString("user")
        // Cleared before the request starts, so the detail closes even if the block call later
        // fails.
        strangerDetail.value = null
        scope.launch {
            try {
                withContext(Dispatchers.IO) { Api.social("/nearby/block", JSONObject().put("to", to)) }
                RainToast.success(ctx, "已屏蔽，不会再出现在附近")
                loadNearby(items, strangers, updatedAt, msg)
            } catch (e: Exception) {
                Toast.makeText(ctx, "操作失败：" + (e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
