package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ClearQueryAction(private val q: MutableState<String>) : (() -> Unit)

{
    override fun invoke()
    {
        // Same effect as a QueryUpdater invoked with an empty string.
        q.value = ""
    }
}
