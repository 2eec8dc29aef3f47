package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/** 采用冲突中的话题并清除冲突。 */
internal fun resolveTopicConflict(
    topicConflict: MutableState<String>,
    topic: MutableState<String>,
    topicShown: MutableState<String>
) { topic.value = topicConflict.value; topicShown.value = topicConflict.value; topicConflict.value = "" }
