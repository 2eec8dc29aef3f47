/*
 * Publish button label at 14sp, showing in-progress text while uploading is true, else the publish
 * text.
 */
package com.dalvanix.jialian

import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp

@androidx.compose.runtime.Composable
internal fun androidx.compose.foundation.layout.RowScope.PublishLabel(uploading: Boolean) {
    Text(
        if (uploading) "发布中…" else "发表",
        fontSize = 14.sp
    )
}
