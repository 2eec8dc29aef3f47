/*
 * Renders one centered, full-width gray line, padded 32 dp on every side, saying there are no
 * comments yet and inviting the first one.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EmptyCommentsHint() = Text("还没有评论，快来抢沙发", Modifier.fillMaxWidth().padding(32.dp), color = TextGray, fontSize = 13.sp, textAlign = TextAlign.Center)
