package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Reloads the invite codes of the given user into the state; failures leave the state unchanged.
// Uses api(path: String, body: JSONObject): JSONObject, declared elsewhere in this file.
private suspend fun reloadInviteCodes(myId: String, state: MutableState<List<String>>) {
    try {
        val o = withContext(Dispatchers.IO) { api("/invite/mine", JSONObject().put("id", myId)) }
        // A missing "codes" array clears the list instead of leaving it unchanged.
        val arr = o.optJSONArray("codes") ?: JSONArray()
        // Entries without "code" become empty strings; a non-object entry throws, keeping the old
        // list.
        state.value = (0 until arr.length()).map { arr.getJSONObject(it).optString("code") }
    } catch (e: Exception) {}
}
