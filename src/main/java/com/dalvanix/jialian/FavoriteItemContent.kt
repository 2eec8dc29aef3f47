/*
 * Renders one favorite entry as a card inside a lazy list, reading it by index from the list
 * captured at construction. The card shows the sender, time, category, tags, body and a media
 * marker. Its edit link writes into editing, editCategory and editTags, the same states that
 * FavoriteSaveAction later reads. Delete instead writes a freshly loaded list into itemsState.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class FavoriteItemContent(
    private val items: List<FavItem>,
    private val editing: MutableState<FavItem?>,
    private val editCategory: MutableState<String>,
    private val editTags: MutableState<String>,
    private val ctx: Context,
    private val itemsState: MutableState<List<FavItem>>
) {
    @Composable
    operator fun invoke(owner: LazyItemScope, index: Int) {
        // index must be inside items' bounds, or this lookup throws.
        val item = items[index]
        // The own user id shows as "我", and a blank sender as "未知"; otherwise the text after ":"
        // is dropped and then a leading "@" is removed, so "@alice:host" becomes "alice".
        val sender = if (item.sender == Api.userId) "我" else if (item.sender.isBlank()) "未知" else item.sender.substringBefore(":").removePrefix("@")
        // 条目卡片：头像/发送者/时间、分类/标签、正文、编辑/删除。
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(10.dp)).background(Palette.card).padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Avatar gets the raw sender value, not the trimmed display name built above.
                Avatar(item.sender, 28)
                Spacer(Modifier.width(8.dp))
                Text(sender, color = Color(0xFF576B95), fontSize = 14.sp)
                // weight(1f) 把时间推到右侧。
                Spacer(Modifier.weight(1f))
                Text(shortTime(item.ts), color = textGray, fontSize = 12.sp)
            }
            // 分类和标签同一行展示。
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank category is shown as "未分类", so the line always has a category.
                Text("分类：${item.category.ifBlank { "未分类" }}", color = weChatGreen, fontSize = 11.sp)
                if (item.tags.isNotBlank()) { Spacer(Modifier.width(10.dp)); Text("标签：${item.tags}", color = textGray, fontSize = 11.sp) }
            }
            // 正文为空时不显示。
            if (item.text.isNotBlank()) { Spacer(Modifier.height(6.dp)); Text(item.text, color = Palette.text, fontSize = 15.sp) }
            // url 不为空时提示该条目关联了图片/媒体。
            if (item.url.isNotBlank()) { Spacer(Modifier.height(4.dp)); Text("[图片/媒体]", color = textGray, fontSize = 12.sp) }
            Spacer(Modifier.height(8.dp))
            // 底部操作栏：编辑/删除。
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Seeding the edit fields from the entry makes the editor open with the stored
                // values instead of whatever a previous edit left behind.
                Text("编辑分类/标签", color = Color(0xFF576B95), fontSize = 12.sp, modifier = Modifier.clickable { editing.value = item; editCategory.value = item.category; editTags.value = item.tags })
                // 同样 weight(1f) 把删除推到最右边。
                Spacer(Modifier.weight(1f))
                // After removing the entry, the whole list is reloaded from storage, so the screen
                // shows what was actually stored rather than a local removal.
                Text("删除", color = Color(0xFFE64340), fontSize = 12.sp, modifier = Modifier.clickable { removeFavorite(ctx, item); itemsState.value = loadFavorites(ctx) })
            }
        }
    }
}
