/*
 * Text-change callback that writes each new caption into the shared edit state.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ShortVideoMyVideosEditCaptionChange(private val editCaption: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        editCaption.value = it
    }
}
