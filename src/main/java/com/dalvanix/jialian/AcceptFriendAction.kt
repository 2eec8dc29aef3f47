/*
 * Accepts a pending friend request as a no-argument callback: in the given scope it posts the
 * user's id and the request's "from" id on the IO dispatcher, then reloads the new-friends list
 * through the shared loading and items states.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AcceptFriendAction(
    private val scope: CoroutineScope,
    private val myId: String,
    private val request: JSONObject,
    private val loading: MutableState<Boolean>,
    private val items: MutableState<List<JSONObject>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    api(
                        "/friend/accept",
                        JSONObject().put("id", myId).put("from", request.optString("from"))
                    )
                }
                // The list is reloaded only after the accept call returns; if it throws, the error
                // is shown instead.
                newFriendsReload(loading, myId, items)
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine ends normally without a toast; any
                // other failure shows its message, or the fallback text when it has none.
                if (e is CancellationException) throw e
                RainToast.show(e.message ?: "操作失败", false)
            }
        }
    }
}
