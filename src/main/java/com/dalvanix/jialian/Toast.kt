/*
 * Shows the current RainToast value as a centred dark panel with a tick or a red "!" above its
 * text, and draws nothing when the value is null. A keyed effect waits 1.5 seconds and then calls
 * RainToast.clear().
 */
package com.dalvanix.jialian

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable fun ToastHost() {
    val t = RainToast.current ?: return
    // Keying on seq restarts the wait when a new toast replaces the old one, so a toast arriving
    // 1000 ms into another still stays a full 1500 ms.
    LaunchedEffect(t.seq) { delay(1500); RainToast.clear() }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Alpha 0xE6 of 0xFF makes the black panel about 90% opaque.
        Column(Modifier.clip(RoundedCornerShape(12.dp)).background(Color(0xE6000000))
            .padding(horizontal = 22.dp, vertical = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // ok picks the tick in the shared green; otherwise "!" in red.
            Text(if (t.ok) "✓" else "!", color = if (t.ok) weChatGreen else Color(0xFFFA5151),
                fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(t.text, color = Color.White, fontSize = 14.sp)
        }
    }
}
