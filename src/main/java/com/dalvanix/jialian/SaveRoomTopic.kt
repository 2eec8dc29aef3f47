/*
 * Saves a room's new topic on the IO dispatcher, then copies it into both topic states; on failure
 * it shows a toast instead and leaves both states unchanged.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveRoomTopic(
  newTopic: String,
  ctx: Context,
  roomId: String,
  topic: MutableState<String>,
  topicShown: MutableState<String>,
  showTopicEditor: MutableState<Boolean>
) {
  try {
    withContext(Dispatchers.IO) { updateRoomTopic(roomId, newTopic) }
    topic.value = newTopic
    // Both states change together, and only after the update returns without throwing.
    topicShown.value = newTopic
  } catch (e: Exception) {
    Toast.makeText(ctx, "保存失败：${e.message ?: ""}", Toast.LENGTH_SHORT).show()
  } finally {
    // This runs in finally, so the editor closes even when saving fails.
    showTopicEditor.value = false
  }
}
