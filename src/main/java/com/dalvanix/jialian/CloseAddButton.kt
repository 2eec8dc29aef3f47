/*
 * Cancel button labelled 取消 that hides the add UI through a CloseAddDialog handler.
 */
package com.dalvanix.jialian

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class CloseAddButton(private val showAdd: MutableState<Boolean>) {
    @Composable operator fun invoke() {
        // remember keeps one handler across recompositions, bound to the first showAdd seen.
        val onClick = remember { CloseAddDialog(showAdd) }
        TextButton(onClick) { Text("取消") }
    }
}
