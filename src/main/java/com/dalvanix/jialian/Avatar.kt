/*
 * Shows a user's avatar either as their uploaded picture or as a coloured tile with one character.
 * The user-facing Avatar resolves the ID and loads the picture on the IO dispatcher through
 * avatarBitmap; it falls back to the tile overload while the image is loading or when there is
 * none, and avatarSeed gives the tile colour. avatarBitmap finds the picture address in an
 * in-memory map, then from the server, then in SharedPreferences, and fetches the image through
 * Media.bitmap. Loads are keyed on the ID and on AvatarBus's version, so a bump reloads every
 * avatar that has an ID.
 */
package com.dalvanix.jialian

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 头像：用户设了头像就显示头像图（AvatarBus 变了重取），否则按用户 id（无则按名字）取色，显示名字首字。onDark=深色背景上描浅边。 */
@Composable
fun Avatar(name: String, size: Int, uid: String? = null, onDark: Boolean = false) {
    // Blank IDs and room IDs (leading "!") get no picture; "bob" becomes a full user ID.
    val id = uid?.takeIf { it.isNotBlank() && !it.startsWith("!") }?.let { Api.fullId(it) }
    // produceState restarts when the ID or the bus version changes; until it delivers a bitmap,
    // the value stays null and the tile is shown.
    val pic = if (id == null) null else produceState<Bitmap?>(null, id, Api.AvatarBus.version.intValue) { value = withContext(Dispatchers.IO) { avatarBitmap(id) } }.value
    // The corner radius is an eighth of the size, so a 48 dp avatar gets 6 dp corners.
    if (pic != null) Image(pic.asImageBitmap(), name, Modifier.size(size.dp).clip(RoundedCornerShape((size / 8).dp)), contentScale = ContentScale.Crop)
    else Avatar(name, avatarSeed(uid, name), size, "", onDark)
}

/** 用户的头像图：地址向服务器问一次（/profile/get，记在 prefs avatar_url_<id>，问不到用记下的），图走头像位图缓存 */
internal fun avatarBitmap(id: String): Bitmap? {
    // Without a context there is no picture at all.
    val prefs = Api.appCtx?.getSharedPreferences("rain", Context.MODE_PRIVATE) ?: return null
    // An address known from this session is used first; otherwise the server is asked and the
    // answer is stored in memory and in prefs. An empty answer is stored too, so users without a
    // picture are not asked about again until the cache is cleared.
    val url = Api.avatarUrls[id] ?: try {
        Api.social("/profile/get", JSONObject().put("id", id)).optString("avatar").also { Api.avatarUrls[id] = it; prefs.edit().putString("avatar_url_$id", it).apply() }
    } catch (_: Exception) { prefs.getString("avatar_url_$id", "").orEmpty() }
    // A blank address means no picture, and the tile is shown.
    return if (url.isBlank()) null else Media.bitmap(url, 256)
}

/** 指定底色的头像；emoji 非空时显示 emoji 代替首字 */
@Composable
fun Avatar(name: String, color: Color, size: Int, emoji: String, onDark: Boolean = false) {
    val shape = RoundedCornerShape((size / 8).dp)
    // With onDark, a translucent white outer layer plus 1 dp of padding forms a thin light rim
    // around the coloured tile.
    Box(
        Modifier.size(size.dp).clip(shape).background(if (onDark) Color.White.copy(alpha = .15f) else Color.Transparent)
            .padding(if (onDark) 1.dp else 0.dp).clip(shape).background(color),
        contentAlignment = Alignment.Center
    ) {
        // An emoji takes priority, then the first character of the trimmed name, and "?" for a
        // blank name; the font is 42% of the size, so a 40 dp avatar uses 16.8 sp.
        Text(emoji.ifBlank { name.trim().take(1).ifBlank { "?" } }, color = Color.White, fontSize = (size * 0.42f).sp)
    }
}

/** 头像底色：同一 id（或名字）总得到同一颜色 */
fun avatarSeed(uid: String?, name: String): Color = Palette.avatarPalette(uid?.takeIf { it.isNotBlank() } ?: name)
