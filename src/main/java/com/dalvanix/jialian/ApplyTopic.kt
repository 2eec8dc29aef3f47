/*
 * Sends a new room topic to the server on the IO dispatcher, then sets both topic states.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 应用本端话题修改。 */
internal suspend fun applyTopic(
    newTopic: String,
    roomId: String,
    topic: MutableState<String>,
    topicShown: MutableState<String>
) {
    // If this throws, neither topic state is updated.
    withContext(Dispatchers.IO) { setRoomTopicRemote(roomId, newTopic) }
    topic.value = newTopic
    topicShown.value = newTopic
}
