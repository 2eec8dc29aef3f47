/*
 * Callback object that empties a shared Compose query state whenever it is invoked.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ClearQueryAction(private val query: MutableState<String>) : (() -> Unit)

{
    override fun invoke()
    {
        query.value = ""
    }
}
