/*
 * Renders the delete-account button text in red, showing a progress label while busy is true and
 * the confirm label otherwise.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DeleteAccountButtonLabel(private val busy: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (busy.value) "注销中…" else "确认注销",
            color = dangerRed,
        )
    }
}
