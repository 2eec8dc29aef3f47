package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class QueryUpdater(private val q: MutableState<String>) : ((String)
    -> Unit)
{
    /**
     * Writing q.value makes composables that read q recompose with the new text.
     */
    override fun invoke(value: String) {
        q.value = value
    }
}
