package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Request list and loading flag accessors, and the suspending reload that fetches
// incoming friend requests into the request list state.
private fun readRequests(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun storeRequests(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

suspend fun newFriendsReload(
    loading: MutableState<Boolean>,
    myId: String,
    requests: MutableState<List<JSONObject>>,
) {
    writeLoading(loading, true)
    // Exceptions are swallowed, so a failed request leaves the request list unchanged.
    try {
        val res = withContext(Dispatchers.IO) {
            api("/friend/requests", JSONObject().put("id", myId))
        }
        // A response without "items" stores an empty list instead of keeping old entries.
        val arr = res.optJSONArray("items") ?: JSONArray()
        storeRequests(requests, (0 until arr.length()).map { arr.getJSONObject(it) })
    } catch (_: Exception) {
    } finally {
        // Runs after success and failure alike, so the loading flag never stays set.
        writeLoading(loading, false)
    }
}
