/*
 * Dismiss action that clears the edit target without saving the caption.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ShortVideoMyVideosEditDismiss(private val editTarget: MutableState<ShortVideoItem?>) : () -> Unit {
    override fun invoke() {
        editTarget.value = null
    }
}
