/*
 * Runs a chat emoji panel and a separate screen for managing stickers the user adds from their own
 * images. Stickers are PNG files in an app-private "stickers" folder: saveSticker writes them and
 * stickerFiles lists them. Both composables keep a snapshot of that list and re-read the folder
 * after each add or delete, so the disk is the only source of truth. Recently tapped emoji live in
 * the "rain" SharedPreferences under "recent_emoji" as one "|"-joined string, written by
 * pushRecent and read back by recentEmojis. EmojiPanel passes a tapped emoji string or a sticker's
 * raw file bytes to its callbacks; StickerManagerScreen only adds and deletes.
 */
package com.dalvanix.jialian

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import java.io.File

// 表情面板 + 自定义表情（图片选择器收录）+ 最近常用 + 我的表情管理（可增删）。

private val EMOJIS = listOf(
    "😀","😄","😁","😆","😅","😂","🙂","😉","😍","🥰","😘","😜","🤪","🤗","🤔",
    "😐","😴","😭","😤","😡","👍","👎","👌","🙏","👏","💪","❤️","💔","🎉","🌹",
    "☀️","🌙","⭐","🔥","💧","🍚","🍎","☕","🚗","🏠","😷","🤒","😵","🥳","😎",
    "🤓","😇","🤩","😱","🤐","🐰","🐱","🐶","🌸","🎂","🍜","🍺","⚽","✈️","💤",
)

// —— 自定义表情持久化（可随时增删）——————————————————
fun stickerDir(ctx: Context): File = File(ctx.filesDir, "stickers").apply { if (!exists()) mkdirs() }
/**
 * Subdirectories and zero-length files are skipped, and the rest are ordered by newest
 * modification time, so a sticker saved a moment ago comes first; a null listing from listFiles
 * gives an empty list instead of failing.
 */
fun stickerFiles(ctx: Context): List<File> =
    stickerDir(ctx).listFiles()?.filter { it.isFile && it.length() > 0 }?.sortedByDescending { it.lastModified() } ?: emptyList()

// —— 最近常用 ————————————————————————————
private fun recentEmojis(ctx: Context): List<String> =
    (ctx.getSharedPreferences("rain", Context.MODE_PRIVATE).getString("recent_emoji", "") ?: "")
        .split("|").filter { it.isNotBlank() }

/**
 * Puts e in front of the stored list, and distinct keeps only the first copy, so a repeat moves to
 * the front instead of appearing twice. Example: stored "😀|😂", tap 😂 gives [😂, 😀, 😂], then
 * distinct gives [😂, 😀]; the list is then cut to 16.
 */
private fun pushRecent(ctx: Context, e: String) {
    val list = (listOf(e) + recentEmojis(ctx)).distinct().take(16)
    ctx.getSharedPreferences("rain", Context.MODE_PRIVATE).edit()
        .putString("recent_emoji", list.joinToString("|")).apply()
}

// 把选中的图居中裁成 1:1、缩放到 240×240 存为 PNG 到本地表情库，返回文件；失败返回 null
fun saveSticker(ctx: Context, uri: Uri): File? = try {
    // A null stream, or a null result from decodeStream on data it cannot decode, ends the
    // function with null; any thrown exception also becomes null through the catch below.
    val bm = ctx.contentResolver.openInputStream(uri)?.use { ins -> BitmapFactory.decodeStream(ins) } ?: return null
    // Center crop to a square. Example 400×300: side 300, x offset (400-300)/2 = 50, y offset 0.
    val side = minOf(bm.width, bm.height)
    val sq = Bitmap.createBitmap(bm, (bm.width - side) / 2, (bm.height - side) / 2, side, side)
    // The fourth argument turns on bilinear filtering, so every stored sticker is exactly 240×240
    // whatever the source size.
    val scaled = Bitmap.createScaledBitmap(sq, 240, 240, true)
    // The file name is the current time in milliseconds, which also gives the newest-first order
    // that stickerFiles relies on.
    val f = File(stickerDir(ctx), System.currentTimeMillis().toString() + ".png")
    // The PNG is encoded into memory first and then written to the file in one writeBytes call;
    // quality 100 has no effect on lossless PNG.
    ByteArrayOutputStream().use { bos -> scaled.compress(Bitmap.CompressFormat.PNG, 100, bos); f.writeBytes(bos.toByteArray()) }
    f
} catch (e: Exception) { null }

/**
 * Takes the context as a parameter instead of reading LocalContext. The sticker and recent lists
 * are read once when the panel enters composition and then change only through the explicit
 * re-reads below, so deletions made on the manager screen show up only when the panel is composed
 * again.
 */
@Composable
fun EmojiPanel(
    ctx: Context,
    onEmoji: (String) -> Unit,
    onSticker: (ByteArray) -> Unit,
) {
    // The tab value doubles as the index of the header label shown below.
    var tab by remember { mutableIntStateOf(0) }          // 0=表情 1=我的表情
    var stickers by remember { mutableStateOf(stickerFiles(ctx)) }
    var recent by remember { mutableStateOf(recentEmojis(ctx)) }

    // 系统图片选择器；保存成功后刷新列表并切到「我的表情」
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && saveSticker(ctx, uri) != null) { stickers = stickerFiles(ctx); tab = 1 }
    }

    // A fixed 280dp height; the grid below takes whatever the tab row leaves through weight(1f).
    Column(
        Modifier.fillMaxWidth().height(280.dp).background(Palette.inputBar),
    ) {
        // 顶部分页
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The forEachIndexed index i is the tab number, so the label order must match the 0/1
            // meaning of tab.
            listOf("表情", "我的表情").forEachIndexed { i, s ->
                Text(
                    s, color = if (tab == i) Palette.text else textGray, fontSize = 14.sp,
                    modifier = Modifier.clickable { tab = i }.padding(horizontal = 10.dp, vertical = 4.dp)
                )
            }
            Spacer(Modifier.weight(1f))
            // This add entry shows only on the sticker tab; the empty state and the grid's last
            // cell give two more ways to open the picker.
            if (tab == 1) Text("＋ 添加", color = weChatGreen, fontSize = 14.sp,
                modifier = Modifier.clickable { picker.launch("image/*") }.padding(horizontal = 8.dp))
        }

        if (tab == 0) {
            // 表情页：最近常用 + emoji 网格
            LazyVerticalGrid(
                columns = GridCells.Fixed(10),
                modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The recent section is left out entirely when nothing has been recorded, so the
                // first run starts with the full list.
                if (recent.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text("最近常用", color = textGray, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp))
                    }
                    // Up to 16 entries are stored but only 10 are shown, which fills exactly one
                    // row of the 10-column grid.
                    items(recent.take(10)) { e ->
                        Box(Modifier.size(38.dp).clip(RoundedCornerShape(8.dp)).clickable { pushRecent(ctx, e); recent = recentEmojis(ctx); onEmoji(e) }, contentAlignment = Alignment.Center) {
                            Text(e, fontSize = 22.sp)
                        }
                    }
                }
                // The span covers maxLineSpan (10 here) so the header takes a whole row instead of
                // one cell.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text("全部表情", color = textGray, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp))
                }
                items(EMOJIS) { e ->
                    Box(Modifier.size(38.dp).clip(RoundedCornerShape(8.dp)).clickable { pushRecent(ctx, e); recent = recentEmojis(ctx); onEmoji(e) }, contentAlignment = Alignment.Center) {
                        Text(e, fontSize = 22.sp)
                    }
                }
            }
        } else {
            // 我的表情页
            if (stickers.isEmpty()) {
                // Empty state: the tappable plus tile opens the same picker as the header entry.
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)).background(Palette.cardAlt).clickable { picker.launch("image/*") }, contentAlignment = Alignment.Center) {
                        Text("＋", color = Color(0xFF8A8A8A), fontSize = 22.sp)
                    }
                    Spacer(Modifier.height(10.dp))
                    Text("添加自己的表情", color = Color(0xFF8A8A8A), fontSize = 14.sp)
                }
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(6),
                    modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(stickers) { f ->
                        val bmp = remember(f.absolutePath) { BitmapFactory.decodeFile(f.absolutePath)?.asImageBitmap() }
                        bmp?.let {
                            // The sticker's bytes are read from disk at tap time and passed
                            // unchanged to onSticker.
                            Image(it, null, Modifier.size(50.dp).clickable { onSticker(f.readBytes()) })
                        }
                    }
                    // A trailing add cell always sits after the last sticker.
                    item {
                        Box(Modifier.size(50.dp).clip(RoundedCornerShape(8.dp)).background(Palette.cardAlt).clickable { picker.launch("image/*") }, contentAlignment = Alignment.Center) {
                            Text("＋", color = Color(0xFF8A8A8A), fontSize = 20.sp)
                        }
                    }
                }
            }
        }
    }
}

// —— 「我的表情」管理页（独立于聊天，可增删）——————————
// 添加 / 删除 / 张数 / 空状态引导 / 仅本机存储。
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun StickerManagerScreen(onBack: () -> Unit) {
    // BackHandler sends the system back gesture to the same onBack as the top bar.
    HideBottomBar(); BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    var stickers by remember { mutableStateOf(stickerFiles(ctx)) }
    var pendingDelete by remember { mutableStateOf<File?>(null) }
    // Unlike the panel, this handler ignores the result of saveSticker and re-reads the folder
    // either way, so a failed save just leaves the count unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { saveSticker(ctx, uri); stickers = stickerFiles(ctx) }
    }

    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("我的表情", onBack)
        // 白底说明块：标题 + 添加 + 张数说明
        Column(Modifier.fillMaxWidth().background(Palette.card).padding(horizontal = 16.dp, vertical = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("我的表情", color = Palette.text, fontSize = 16.sp)
                Spacer(Modifier.weight(1f))
                Text("＋ 添加", color = weChatGreen, fontSize = 14.sp,
                    modifier = Modifier.clickable { picker.launch("image/*") }.padding(4.dp))
            }
            Spacer(Modifier.height(4.dp))
            // The count comes from the current snapshot, so it updates after every add and after
            // every confirmed delete.
            Text("共 ${stickers.size} 个 · 只保存在本机，聊天表情面板可直接发送", color = textGray, fontSize = 12.sp)
        }
        Spacer(Modifier.height(10.dp))

        if (stickers.isEmpty()) {
            // 空状态引导
            Column(Modifier.fillMaxWidth().padding(top = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(60.dp).clip(RoundedCornerShape(12.dp)).background(Palette.cardAlt)
                    .clickable { picker.launch("image/*") }, contentAlignment = Alignment.Center) {
                    Text("＋", color = textGray, fontSize = 24.sp)
                }
                Spacer(Modifier.height(10.dp))
                Text("还没有自定义表情", color = textGray, fontSize = 14.sp)
                Spacer(Modifier.height(4.dp))
                Text("添加图片，聊天时点表情 → 我的表情", color = textGray, fontSize = 12.sp)
            }
        } else {
            // 4 列网格 = 各表情 + 末位「＋ 添加」格
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(stickers) { f ->
                    val bmp = remember(f.absolutePath) { BitmapFactory.decodeFile(f.absolutePath)?.asImageBitmap() }
                    bmp?.let {
                        // 右上角 ✕ 或长按删除
                        Box(Modifier.size(72.dp).combinedClickable(onClick = {}, onLongClick = { pendingDelete = f })) {
                            Image(it, null, Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)))
                            Box(Modifier.size(18.dp).align(Alignment.TopEnd).clip(RoundedCornerShape(9.dp)).background(Color(0x99000000)).clickable { pendingDelete = f },
                                contentAlignment = Alignment.Center) { Text("✕", color = Color.White, fontSize = 10.sp) }
                        }
                    }
                }
                item {
                    Box(Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(Palette.cardAlt)
                        .clickable { picker.launch("image/*") }, contentAlignment = Alignment.Center) {
                        Text("＋", color = textGray, fontSize = 20.sp)
                    }
                }
            }
        }
    }
    // The dialog shows while pendingDelete is non-null. Confirm deletes the file and re-reads the
    // folder so the grid and count match the disk; dismiss or cancel only clears the mark.
    pendingDelete?.let { f ->
        AlertDialog(onDismissRequest = { pendingDelete = null },
            confirmButton = { TextButton(onClick = { f.delete(); stickers = stickerFiles(ctx); pendingDelete = null }) { Text("删除", color = Color(0xFFD96A4F)) } },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("取消") } },
            title = { Text("删除自定义表情") }, text = { Text("从本机删除这个表情？") })
    }
}
