/*
 * Wraps the comment input field and draws a hint before the field while the text is empty. The
 * hint names the reply target's author when there is one.
 */
package com.dalvanix.jialian

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** 输入为空时在正文前显示占位文字。 */
internal class ShortVideoCommentsSheetPlaceholder(
    private val text: MutableState<String>,
    private val replyTo: MutableState<ShortVideoComment?>,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // This uses isEmpty, not isBlank, so input of only spaces hides the hint.
        if (text.value.isEmpty()) {
            Text(
                replyTo.value?.let { "回复 ${it.author}…" } ?: "说点什么…",
                color = TextGray,
                fontSize = 14.sp,
            )
        }
        inner()
    }
}
