package com.dalvanix.jialian

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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

/** 气泡内容：文本（上方引用，@提及标蓝）、图片、语音、视频、名片、待办、音乐卡片、一起听邀请、位置；其余类型先显示一行类型提示 */
@Composable
fun BubbleContent(m: ChatMsg, roomId: String, onSenderClick: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    Column {
        // The quote shows only when quoteText is not blank, and is capped at two lines.
        if (m.quoteText.isNotBlank()) Text("${m.quoteName}：${m.quoteText}", color = textGray, fontSize = 12.sp, maxLines = 2,
            modifier = Modifier.padding(bottom = 4.dp))
        // kind is checked only after every specific msgtype branch below. Only "m.file" maps to a
        // label; other unknown types reach the text branch.
        val kind = when (m.msgtype) {
            "m.file" -> "[文件]"; else -> null
        }
        if (m.msgtype == "m.image" || m.msgtype == "m.video") {
            // Keyed on m.url, so loading restarts when the url changes. It runs on IO and yields
            // null until it finishes.
            val bmp by produceState<Bitmap?>(null, m.url) { value = withContext(Dispatchers.IO) { if (m.msgtype == "m.image") loadBubbleBitmap(m) else loadVideoThumb(ctx, m) } }
            // The minimum size and dark background act as the placeholder while bmp is null.
            Box(Modifier.sizeIn(minWidth = 120.dp, minHeight = 90.dp).background(Color(0xFF333333)), contentAlignment = Alignment.Center) {
                bmp?.let { Image(it.asImageBitmap(), if (m.msgtype == "m.image") "图片" else "视频", contentScale = ContentScale.Fit) }
                // duration is in milliseconds and is truncated here: 2500 shows 2″.
                if (m.msgtype == "m.video") Text("▶ ${m.duration / 1000}″", color = Color.White, fontSize = 14.sp)
            }
        } else if (m.msgtype == "m.audio") Text("🔊 ${(m.duration + 999) / 1000}″", color = Palette.text, fontSize = 16.sp,
            modifier = Modifier.clickable { scope.launch { playVoice(ctx, m.url) } }.widthIn(min = 60.dp))
        else if (m.msgtype == "rain.contact") Column(Modifier.clickable { onSenderClick("card:${m.url}") }) {
            Text("👤 ${m.text}", color = Palette.text, fontSize = 16.sp)
            Text("个人名片", color = textGray, fontSize = 12.sp)
        } else if (m.msgtype == "rain.todo") {
            val done = m.text.startsWith("[完成]")
            Text((if (done) "✓ " else "📋 ") + m.text.removePrefix("[完成]"), color = if (done) textGray else Palette.text, fontSize = 16.sp)
            if (!done) Row {
                Text("完成", color = Palette.blueBright, fontSize = 14.sp, modifier = Modifier.clickable { scope.launch { markLabelDone(ctx, roomId, m.text.trim()) } }.padding(top = 6.dp, end = 16.dp))
                Text("接龙", color = Palette.blueBright, fontSize = 14.sp, modifier = Modifier.clickable { scope.launch { bubbleJoinNoticeSafely(roomId) } }.padding(top = 6.dp))
            }
        }
        else if (m.msgtype == "rain.music") MusicCard(m, { playMusicInline(ctx, m.url) }) { JoinListen.invite.value = ListenInvite(roomId, m.text, m.url, true) }
        else if (m.msgtype == "rain.listen") Text("🎧 一起听《${m.text}》 加入", color = Palette.blueBright, fontSize = 15.sp,
            modifier = Modifier.clickable { JoinListen.invite.value = ListenInvite(roomId, m.text, m.url) })
        else if (m.msgtype == "m.location") LocationMessageCard(m)
        else if (m.msgtype == "rain.callrec") CallRecBubble(m, roomId)
        else if (kind != null) Text(kind, color = Palette.text, fontSize = 16.sp)
        else Text(buildAnnotatedString {
            var at = 0
            // Highlighting runs only when mentions is non-empty. Then every "@" followed by
            // non-space characters is coloured, whether or not it is a listed mention.
            for (r in if (m.mentions.isEmpty()) emptySequence() else Regex("@\\S+").findAll(m.text)) {
                // at is the end of the previous match; the text between matches is appended plain.
                // For "hi @bob ok" this gives "hi ", a blue "@bob", then " ok".
                append(m.text.substring(at, r.range.first))
                withStyle(SpanStyle(color = Color(0xFF576B95))) { append(r.value) }
                at = r.range.last + 1
            }
            // Appends the tail after the last match, or the whole text when nothing matched.
            append(m.text.substring(at))
        }, color = Palette.text, fontSize = 16.sp)
    }
}
