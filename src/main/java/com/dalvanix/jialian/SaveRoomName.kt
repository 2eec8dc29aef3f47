/*
 * Saves a room's new name on the IO dispatcher and updates the shown name only if that call
 * returns without throwing; on failure it shows a toast with the exception message, or nothing
 * after the prefix if the message is null.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveRoomName(
  newName: String,
  ctx: Context,
  roomId: String,
  name: MutableState<String>,
  showNameEditor: MutableState<Boolean>
) {
  try {
    withContext(Dispatchers.IO) { updateRoomName(roomId, newName) }
    name.value = newName
  } catch (e: Exception) {
    Toast.makeText(ctx, "保存失败：${e.message ?: ""}", Toast.LENGTH_SHORT).show()
  } finally {
    // This runs in finally, so the editor closes after a failure too.
    showNameEditor.value = false
  }
}
