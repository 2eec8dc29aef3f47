/*
 * Loads greeting records, then the nearby list, from the social API on the IO dispatcher into
 * Compose state. updatedAt is set only when both calls succeed, and a failure writes its message
 * only while msg is blank.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array, which optJSONArray gives for a missing "items" key, becomes an empty list.
 */
private fun JSONArray?.objects() = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

/** 附近的人（按距离）与打招呼记录；失败时保留已有提示，否则显示服务器的错误 */
suspend fun loadNearby(items: MutableState<List<JSONObject>>, strangers: MutableState<List<JSONObject>>, updatedAt: MutableLongState, msg: MutableState<String>) {
    try {
        strangers.value = withContext(Dispatchers.IO) { Api.social("/hello/list", JSONObject()) }.optJSONArray("items").objects()
        // If this second call throws, strangers keeps its new value while items and updatedAt stay
        // unchanged.
        items.value = withContext(Dispatchers.IO) { Api.social("/nearby/list", JSONObject()) }.optJSONArray("items").objects()
        updatedAt.longValue = System.currentTimeMillis()
    } catch (e: Exception) { msg.value = msg.value.ifBlank { e.message ?: "加载失败" } }
}
