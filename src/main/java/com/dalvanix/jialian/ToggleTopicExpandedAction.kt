/*
 * Flips the shared topic-expanded flag each time this no-argument callback runs.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class ToggleTopicExpandedAction(
    private val topicExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        topicExpanded.value = !topicExpanded.value
    }
}
