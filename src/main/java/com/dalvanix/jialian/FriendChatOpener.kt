/*
 * Opens a friend's direct chat. It looks up the room id on the IO dispatcher, records the direct
 * mapping and the room display name with Api, and then passes both to onChat. Any exception in the
 * lookup or the recording ends the call silently, so onChat runs only after both records succeed.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FriendChatOpener(
    private val uid: String,
    private val onChat: (String, String) -> Unit,
    private val remark: MutableState<String>,
    private val name: MutableState<String>,
) {
    suspend operator fun invoke() {
        val rid =
            try {
                withContext(Dispatchers.IO) { FriendProfileRidLookup(uid).invoke() }
            } catch (e: Exception) {
                // A failed lookup returns here, before any Api record is made.
                return
            }
        try {
            // Prefer the remark, fall back to the profile name
            val display = remark.value.ifBlank { name.value }
            Api.rememberDirect("@$uid:" + Api.host(), rid)
            Api.rememberRoomName(rid, display)
            onChat(rid, display)
        } catch (e: Exception) {
            // Failures while opening the chat are ignored
        }
    }
}
