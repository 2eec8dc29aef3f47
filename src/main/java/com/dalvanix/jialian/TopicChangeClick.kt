/*
 * Settles a topic conflict in favour of the local pending topic by clearing the conflict and
 * pushing that topic in the background.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 话题冲突时用本端话题覆盖服务器。 */
internal fun topicChangeClick(
    scope: CoroutineScope,
    pendingTopic: MutableState<String>,
    topicConflict: MutableState<String>,
    roomId: String,
    topic: MutableState<String>,
    topicShown: MutableState<String>
) {
    // Read before launching, so the push uses the value from click time.
    val v = pendingTopic.value
    topicConflict.value = ""
    scope.launch { applyTopic(v, roomId, topic, topicShown) }
}
