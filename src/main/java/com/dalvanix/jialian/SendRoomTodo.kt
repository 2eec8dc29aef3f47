package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendRoomTodo(
  ctx: Context,
  roomId: String,
  label: String,
  showTodoEditor: MutableState<Boolean>
) {
  try {
    withContext(Dispatchers.IO) { sendTodoItem(roomId, label) }
  } catch (e: Exception) {
    Toast.makeText(ctx, "发送失败：${e.message ?: ""}", Toast.LENGTH_SHORT).show()
  } finally {
    // The editor closes whether the send succeeded or failed; a failure shows only as a toast.
    showTodoEditor.value = false
  }
}
