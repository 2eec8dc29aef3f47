/*
 * Label for the save button: it shows 保存中… while saving is true and 保存 otherwise.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ProfileNewSaveButtonText(
    private val saving: MutableState<Boolean>,
) {
    /**
     * Because saving.value is read inside this composable, the label recomposes whenever the flag
     * changes.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
            Text(if (saving.value) "保存中…" else "保存")
        }
}
