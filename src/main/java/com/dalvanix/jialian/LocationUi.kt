package com.dalvanix.jialian

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 点击地图消息卡片打开地图：能解析出坐标时，无名称用标准 geo: URI，有名称用高德；
    否则直接打开原始 geo 字符串（为空时用 geo:0,0）。 */
private fun openGeo(ctx: Context, geo: String, name: String) {
    try {
        // Strips the scheme and any query, then splits on commas, so "geo:31.2,121.5?q=x" gives
        // ["31.2","121.5"]. Only the first two parts are read.
        val coord = geo.removePrefix("geo:").substringBefore("?").split(",")
        if (coord.size >= 2) {
            val lat = coord[0].toDoubleOrNull()
            val lng = coord[1].toDoubleOrNull()
            if (lat != null && lng != null) {
                val uriStr = if (name.isBlank()) {
                    Loc.geoUri(lat, lng)
                } else {
                    Loc.amapUri(lat, lng, name)
                }
                // NEW_TASK lets startActivity work even when ctx is not an Activity context.
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uriStr))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            }
        }
        // 坐标无法解析 → 原样交给系统处理
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(geo.ifBlank { "geo:0,0" }))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) { RainToast.error(ctx, "没有可用的地图应用") }
}

/** 聊天里的“地图消息”卡片：地图缩略 + 名称、地址，点击打开地图。 */
@Composable
fun LocationMessageCard(m: ChatMsg) {
    val ctx = LocalContext.current
    // The fallback chain ends in a literal, so name is never blank here, and openGeo takes the
    // Loc.amapUri branch whenever the coordinates parse.
    val name = m.geoName.ifBlank { m.text.ifBlank { "我的位置" } }
    val addr = m.geoAddr.ifBlank { "查看地图" }
    Row(
        modifier = Modifier
            .width(246.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Palette.card)
            .clickable { openGeo(ctx, m.geo, name) }
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFFE8EFE4)),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // DrawScope units are pixels, not dp, so this fixed-size pin covers less of the
                // 64dp box on denser screens.
                val cx = size.width * 0.52f
                val cy = size.height * 0.48f
                val major = 24f
                val minor = 19f
                drawRoundRect(
                    color = Color(0xFFF9B937),
                    topLeft = Offset(4f, size.height - 22f),
                    size = Size(size.width - 8f, 5f),
                    cornerRadius = CornerRadius(3f, 3f),
                )
                // The dots land at x = 4, the middle, and width - 4, which are the two ends and
                // the centre of the strip.
                repeat(3) { i ->
                    val x = 4f + i * (size.width - 8f) / 2f
                    drawCircle(Color(0xFFF9B937), 2f, Offset(x, size.height - 20f))
                }
                // The oval spans cy - 19 to cy, so the head sits above the centre point.
                drawOval(
                    color = Color(0xFF1AAD19),
                    topLeft = Offset(cx - major / 2f, cy - minor),
                    size = Size(major, minor),
                )
                // The white dot is 0.46 × 19 ≈ 8.7px above cy, near the middle of the oval.
                drawCircle(Color.White, 5.5f, Offset(cx, cy - minor * 0.46f))
                drawPath(
                    path = Path().apply {
                        moveTo(cx - 8f, cy + 4f)
                        lineTo(cx, size.height - 10f)
                        lineTo(cx + 8f, cy + 4f)
                        close()
                    },
                    color = Color(0xFF1AAD19),
                )
            }
        }
        Spacer(Modifier.width(9.dp))
        // Takes the width left over inside the 246dp card: 246 - 16 padding - 64 - 9 = 157dp.
        Column(Modifier.weight(1f)) {
            Text(
                name,
                fontSize = 14.sp,
                color = Palette.text,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                addr,
                fontSize = 11.sp,
                color = textGray,
                maxLines = 2,
            )
            Spacer(Modifier.height(5.dp))
            Text("查看地图 ›", fontSize = 11.sp, color = weChatGreen)
        }
    }
}
