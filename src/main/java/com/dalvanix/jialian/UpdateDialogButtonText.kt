/*
 * Labels the update button: it shows the download percentage while progress is 0 or more, and
 * otherwise the update-now text.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun RowScope.UpdateDialogButtonText(progress: MutableIntState) {
    Text(if (progress.intValue >= 0) "下载中 ${progress.intValue}%" else "立即更新")
}
