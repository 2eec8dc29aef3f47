package com.dalvanix.jialian

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 气泡内容：文本（上方引用，@提及标蓝）；其余消息类型先显示一行类型提示 */
@Composable
fun BubbleContent(m: ChatMsg, roomId: String, onSenderClick: (String) -> Unit) {
    Column {
        if (m.quoteText.isNotBlank()) Text("${m.quoteName}：${m.quoteText}", color = textGray, fontSize = 12.sp, maxLines = 2,
            modifier = Modifier.padding(bottom = 4.dp))
        val kind = when (m.msgtype) {
            "m.image" -> "[图片]"; "m.audio" -> "[语音]"; "m.video" -> "[视频]"; "m.location" -> "[位置]"; "m.file" -> "[文件]"
            "rain.music" -> "[音乐]"; "rain.contact" -> "[名片]"; "rain.todo" -> "[待办] ${m.text}"; else -> null
        }
        if (kind != null) Text(kind, color = Palette.text, fontSize = 16.sp)
        else Text(buildAnnotatedString {
            var at = 0
            for (r in if (m.mentions.isEmpty()) emptySequence() else Regex("@\\S+").findAll(m.text)) {
                append(m.text.substring(at, r.range.first))
                withStyle(SpanStyle(color = Color(0xFF576B95))) { append(r.value) }
                at = r.range.last + 1
            }
            append(m.text.substring(at))
        }, color = Palette.text, fontSize = 16.sp)
    }
}
