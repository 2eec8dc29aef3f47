package com.dalvanix.jialian

import androidx.compose.foundation.combinedClickable
import androidx.compose.ui.Modifier

/** 单击 + 长按 */
fun Modifier.combinedClickableCompat(onClick: () -> Unit, onLongClick: () -> Unit): Modifier =
    combinedClickable(onClick = onClick, onLongClick = onLongClick)
