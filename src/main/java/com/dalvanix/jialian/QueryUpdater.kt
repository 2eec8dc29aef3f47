package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class QueryUpdater(private val query: MutableState<String>) : ((String)
    -> Unit)
{
    /**
     * Writing query.value makes composables that read it recompose with the new text.
     */
    override fun invoke(value: String) {
        query.value = value
    }
}
