/*
 * Video button label at 14sp in a shared color constant, showing in-progress text while
 * uploadingVideo is true.
 */
package com.dalvanix.jialian

import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp

@androidx.compose.runtime.Composable
internal fun androidx.compose.foundation.layout.RowScope.VideoUploadLabel(uploadingVideo: Boolean) {
    Text(
        if (uploadingVideo) "上传中…" else "视频",
        fontSize = 14.sp,
        color = weChatGreen
    )
}
