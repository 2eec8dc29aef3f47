/*
 * Runs the add-friend sequence. It sends the request on the IO dispatcher, then tries to open a
 * direct room and store its name, then reports success through addMsg, clears showAdd and shows a
 * toast.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddFriendTask(
    private val target: String,
    private val ctx: Context,
    private val addMsg: MutableState<String>,
    private val showAdd: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            withContext(Dispatchers.IO) { SendFriendRequest(target)() }
            // The room step is nested in its own try, so a failure here still reaches the success
            // message.
            try {
                val rid = withContext(Dispatchers.IO) { ResolveRoomId(target)() }
                Api.rememberRoomName(rid, target)
            } catch (e: Exception) {
                // Failing to open the direct room does not undo the sent request
            }
            addMsg.value = "已添加 $target，可以开始聊天了"
            showAdd.value = false
            Toast.makeText(ctx, addMsg.value, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // A failed request skips the success path, leaving showAdd untouched and showing the
            // error, or the fallback text, in addMsg.
            addMsg.value = e.message ?: "没有找到这个 ID"
        }
    }
}
