/*
 * Renders the cancel button of the ownership-transfer confirmation; its remembered click handler
 * only sets transferConfirm to null and makes no network call.
 */
package com.dalvanix.jialian

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun CancelTransferButtonContent(transferConfirm: MutableState<String?>) {
    TextButton(
        onClick = remember { CancelTransferDismiss(transferConfirm) },
        content = { Text("取消") }
    )
}
