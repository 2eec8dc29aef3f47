/*
 * Posts the id and the trimmed nickname to /profile/update, then passes the trimmed name to
 * Api.applyNickname.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class ProfileNewSaveNickname(
    private val myId: String,
    private val nameInput: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
            Api.call(
                "POST", "/profile/update",
                JSONObject()
                    .put("id", myId)
                    .put("nickname", nameInput.value.trim()).toString(),
            )
            // This call is reached only if the update call did not throw.
            Api.applyNickname(nameInput.value.trim())
        }
}
