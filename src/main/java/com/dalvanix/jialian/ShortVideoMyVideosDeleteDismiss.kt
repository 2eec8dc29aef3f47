/*
 * Dismiss action that clears the pending delete target without touching the list.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ShortVideoMyVideosDeleteDismiss(private val deleteTarget: MutableState<ShortVideoItem?>) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = null
    }
}
