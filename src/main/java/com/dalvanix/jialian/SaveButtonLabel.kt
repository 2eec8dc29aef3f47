/*
 * Shows the save button's text and switches to an in-progress label while saving is true. Because
 * it reads that state, the label recomposes whenever it flips.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SaveButtonLabel(
    private val saving: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        Text(if (saving.value) "保存中…" else "保存")
    }
}
