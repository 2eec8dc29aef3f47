package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// This file holds one part of the friend screens: the add-friend search.
// It reads and writes the state cells that the add-friend screen shares,
// and runs the user lookup in a coroutine. Members used here but declared elsewhere:
//   private fun setError(state: MutableState<String>, s: String)
//   private fun setHit(state: MutableState<JSONObject?>, obj: JSONObject?)
private fun doSearch(
    scope: CoroutineScope,
    searching: MutableState<Boolean>,
    query: MutableState<String>,
    error: MutableState<String>,
    hit: MutableState<JSONObject?>,
    loading: MutableState<Boolean>
) {
    // Ignores taps while a search is running and when the query is blank.
    if (isSearching(searching) || getQuery(query).isBlank()) return
    // Clears the old error and hit first so stale results never show.
    setError(error, "")
    setHit(hit, null)
    setSearching(searching, true)
    setLoading(loading, true)
    scope.launch {
        try {
            val q = getQuery(query).trim()
            // Queries shaped like an 11-digit mobile number are looked up as phone numbers
            val isPhone = q.matches(Regex("^1[3-9]\\d{9}$"))
            val result = withContext(Dispatchers.IO) { doRequest(isPhone, getQuery(query)) }
            // A reply without a non-blank "id" counts as not found, showing the server's "error"
            // text or a default.
            if (result.optString("id").isBlank()) setError(error, result.optString("error", "该用户不存在"))
            else setHit(hit, result)
        } catch (e: Exception) {
            // Falls back to a generic message when the exception has none.
            setError(error, e.message.orEmpty().ifBlank { "网络错误，请重试" })
        } finally {
            // Runs on success and on failure alike, so a thrown lookup never leaves searching
            // stuck at true and blocking every later search.
            setSearching(searching, false)
        }
    }
}

private fun getQuery(state: MutableState<String>): String = state.value

private fun isSearching(state: MutableState<Boolean>): Boolean = state.value

private fun setSearching(state: MutableState<Boolean>, b: Boolean) {
    state.value = b
}

private fun getError(state: MutableState<String>): String = state.value

private fun getHit(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, b: Boolean) {
    state.value = b
}
