/*
 * Shows the revoke-device button text in red, switching to a progress label whenever revoking
 * holds a non-blank value, which marks a revoke underway.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RevokeButtonLabel(private val revoking: MutableState<String>) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (revoking.value.isNotBlank()) "退出中…" else "退出设备",
            color = dangerRed,
        )
    }
}
