/*
 * Save handler for the room info editor: it trims the input, reads which field is being edited and
 * launches a coroutine to save it. "name" and "topic" are written to the server on Dispatchers.IO
 * and then mirrored into local state. Any other value is treated as the nickname: it goes to prefs
 * first, then the server, and then the members are reloaded. Exceptions inside the coroutine
 * become a short toast.
 */
package com.dalvanix.jialian

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RoomInfoSaveClick(
    private val scope: CoroutineScope,
    private val input: MutableState<String>,
    private val prefs: SharedPreferences,
    private val roomId: String,
    private val ctx: Context,
    private val editing: MutableState<String>,
    private val name: MutableState<String>,
    private val topicShown: MutableState<String>,
    private val topicLoaded: MutableState<Boolean>,
    private val topicConflict: MutableState<String>,
    private val pendingTopic: MutableState<String>,
    private val topic: MutableState<String>,
    private val nickname: MutableState<String>,
    private val members: MutableState<Map<String, String>>,
) : () -> Unit {
    override fun invoke() {
        val v = roomInfoInput(input).trim()
        // Both values are read before launching, because invoke clears editing straight after
        // launch and the coroutine must not depend on it.
        val which = roomInfoEditingValue(editing)
        scope.launch {
            try {
                when (which) {
                    "name" -> {
                        withContext(Dispatchers.IO, roomInfoNameSave(roomId, v))
                        setRoomInfoName(name, v)   // 本地即时更新，不等下一次拉取
                    }
                    "topic" -> {
                        // 发布前再取一次最新简介，检测是否已被他人修改
                        val latest = withContext(Dispatchers.IO) { try { Api.roomTopic(roomId) } catch (e: Exception) { roomInfoTopicShown(topicShown) } }
                        // A conflict needs a loaded topic, a server value that differs from the
                        // one shown, and a server value that is not already the new text. For
                        // example, shown "A", server "B" and typed "C" stores "B" as the conflict
                        // and "C" as pending, and nothing is saved. A failed fetch falls back to
                        // the shown topic, so it never conflicts.
                        if (roomInfoTopicLoaded(topicLoaded) && latest != roomInfoTopicShown(topicShown) && latest != v) {
                            setRoomInfoTopicConflict(topicConflict, latest); setRoomInfoPendingTopic(pendingTopic, v)
                            return@launch
                        }
                        withContext(Dispatchers.IO, roomInfoTopicSave(roomId, v))
                        setRoomInfoTopic(topic, v); setRoomInfoTopicShown(topicShown, v)  // 即时更新，不等下一次拉取
                    }
                    else -> {
                        setRoomInfoNickname(nickname, v)
                        prefs.edit().putString("nick_" + roomId, v).apply()  // 本机先记住，同步失败也不丢
                        val serverOk = withContext(Dispatchers.IO) { Api.setMyRoomNickname(roomId, v) }
                        if (!serverOk) RainToast.error(ctx, "昵称已保存到本机，同步到群失败")
                        setRoomInfoMembers(members, withContext(Dispatchers.IO, RoomInfoMembersLoad(roomId)))
                    }
                }
            } catch (e: Exception) { Toast.makeText(ctx, "保存失败：" + (e.message ?: ""), Toast.LENGTH_SHORT).show() }
        }
        setRoomInfoEditing(editing, "")
    }
}
