package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RejectFriendTask(
    private val myId: String,
    private val request: JSONObject,
    private val loading: MutableState<Boolean>,
    private val items: MutableState<List<JSONObject>>
) {
    /**
     * Suspends in the caller's coroutine.
     */
    suspend fun execute() {
        try {
            withContext(Dispatchers.IO) {
                api(
                    "/friend/reject",
                    JSONObject().put("id", myId).put("from", request.optString("from"))
                )
            }
            // The list is reloaded only after the reject call returns; an exception skips the
            // reload and is shown instead.
            newFriendsReload(loading, myId, items)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            RainToast.show(e.message ?: "操作失败", false)
        }
    }
}
