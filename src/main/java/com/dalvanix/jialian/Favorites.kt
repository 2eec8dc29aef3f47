/*
 * Keeps the user's favorites as one JSON array string in shared preferences and shows them in a
 * Compose screen that can be filtered. loadFavorites parses that array into FavItem values.
 * removeFavorite and updateFavorite each re-read the stored string, change the entries whose
 * timestamp and text match, and write the whole array back. FavoritesScreen holds the loaded list
 * in state, builds category and tag chips from it and filters the cards by the chosen pair. After
 * an edit it reloads from storage, while a removal drops the item from both storage and the
 * in-memory list.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray

// Tags are separated by ASCII or full-width commas, enumeration commas or whitespace.
private fun splitTags(s: String): List<String> =
    s.split(Regex("[,，、\\s]+")).map { it.trim() }.filter { it.isNotBlank() }

/**
 * Returns an empty list when the stored array cannot be parsed or any entry fails, because one
 * exception aborts the whole mapping. A blank or absent category is filled in from the url: an
 * entry {"url":"x","text":"hi"} loads with category 媒体, and one with no url loads with 聊天.
 */
fun loadFavorites(ctx: Context): List<FavItem> = try {
    val prefs = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE)
    val arr = JSONArray(prefs.getString("favs", "[]") ?: "[]")
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // The url is read first because the default category depends on whether it is blank.
        val url = o.optString("url")
        FavItem(
            sender = o.optString("sender"),
            text = o.optString("text"),
            url = url,
            ts = o.optLong("ts"),
            category = o.optString("category").ifBlank { if (url.isNotBlank()) "媒体" else "聊天" },
            tags = o.optString("tags")
        )
    }
} catch (e: Exception) { emptyList() }

/**
 * Rewrites the stored array without every entry whose ts and text both equal the item's, so two
 * favorites with the same timestamp and text are removed together. Read or parse errors are
 * swallowed and nothing is written.
 */
fun removeFavorite(ctx: Context, item: FavItem) {
    try {
        val prefs = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE)
        val arr = JSONArray(prefs.getString("favs", "[]") ?: "[]")
        val newArr = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (!(o.optLong("ts") == item.ts && o.optString("text") == item.text)) newArr.put(o)
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a loadFavorites call right after sees the new array.
        prefs.edit().putString("favs", newArr.toString()).apply()
    } catch (e: Exception) {}
}

/**
 * Sets the trimmed category and tags on every entry matching by ts and text, changing the parsed
 * objects in place before saving the same array. Tags are stored as typed and are only split by
 * splitTags when read. A blank category is saved as empty, and the next loadFavorites turns it
 * back into the media or chat default.
 */
fun updateFavorite(ctx: Context, item: FavItem, category: String, tags: String) {
    try {
        val prefs = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE)
        val arr = JSONArray(prefs.getString("favs", "[]") ?: "[]")
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (o.optLong("ts") == item.ts && o.optString("text") == item.text) {
                o.put("category", category.trim())
                o.put("tags", tags.trim())
            }
        }
        prefs.edit().putString("favs", arr.toString()).apply()
    } catch (e: Exception) {}
}

/**
 * favs is the single source for chips and cards. Both filters start at the sentinel 全部, which
 * means no filter. editing is the item whose dialog is open, and it is null while the dialog is
 * closed.
 */
@Composable
fun FavoritesScreen(onBack: () -> Unit) {
    HideBottomBar()
    BackHandler { onBack() }
    val context = LocalContext.current
    var favs by remember { mutableStateOf(loadFavorites(context)) }
    var selectedCategory by remember { mutableStateOf("全部") }
    var selectedTag by remember { mutableStateOf("全部") }
    var editing by remember { mutableStateOf<FavItem?>(null) }
    // The MutableState holders are kept alongside the delegated vars because the input lambdas are
    // built from the holder, not from the current string.
    val editCategoryState = remember { mutableStateOf("") }; var editCategory by editCategoryState
    val editTagsState = remember { mutableStateOf("") }; var editTags by editTagsState
    // Keyed on favs, so the chips are recomputed only when the list object is replaced, which both
    // the removal and the save paths do. 全部 stays first, and the rest are distinct values in plain
    // string order, with blank categories shown as 未分类.
    val categories = remember(favs) {
        listOf("全部") + favs.map { it.category.ifBlank { "未分类" } }.distinct().sorted()
    }
    val tags = remember(favs) {
        // Tags from all items are split and merged: items tagged "a，b" and "b c" give 全部, a, b, c.
        listOf("全部") + favs.flatMap { splitTags(it.tags) }.distinct().sorted()
    }
    // Recomputed on every recomposition, and an item must pass both filters. With category 聊天 and
    // tag b, only chat items whose split tags contain b remain. A selected value that no longer
    // exists after an edit matches nothing, which leads to the no-match message below.
    val visibleFavs = favs.filter { fav ->
        (selectedCategory == "全部" || fav.category.ifBlank { "未分类" } == selectedCategory) &&
            (selectedTag == "全部" || splitTags(fav.tags).contains(selectedTag))
    }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("我的收藏", onBack)
        if (favs.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                categories.forEach { category ->
                    FavChip(category, selectedCategory == category) { selectedCategory = category }
                }
            }
            // A size of 1 means only the 全部 sentinel exists, so the tag row is hidden when no item
            // has tags.
            if (tags.size > 1) {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    tags.forEach { tag ->
                        FavChip("#$tag", selectedTag == tag) { selectedTag = tag }
                    }
                }
            }
        }
        // An empty stored list and an empty filtered result get different messages.
        if (favs.isEmpty()) {
            Column(Modifier.fillMaxWidth().padding(top = 120.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                EmptyState("还没有收藏", "长按聊天消息，点「收藏」就能存到这里")
            }
        } else if (visibleFavs.isEmpty()) {
            Column(Modifier.fillMaxWidth().padding(top = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("当前分类/标签下没有收藏", color = textGray, fontSize = 14.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                items(visibleFavs) { f ->
                    CellBox(Modifier.fillMaxWidth()) {
                        Column(Modifier.fillMaxWidth().padding(12.dp)) {
                            // The url and the text are each shown only when non-blank, and each is
                            // followed by its own spacing.
                            if (f.url.isNotBlank()) {
                                Text(f.url, color = textGray, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Spacer(Modifier.height(8.dp))
                            }
                            if (f.text.isNotBlank()) {
                                Text(f.text, color = Palette.text, fontSize = 14.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
                                Spacer(Modifier.height(8.dp))
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(f.category.ifBlank { "未分类" }, color = weChatGreen, fontSize = 11.sp, fontWeight = FontWeight.Medium, modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(bubbleGreen).padding(horizontal = 7.dp, vertical = 2.dp))
                                if (f.tags.isNotBlank()) {
                                    Spacer(Modifier.width(8.dp))
                                    // Tags are re-split for display, so "a，b" shows as #a #b
                                    // whatever separators were typed.
                                    Text(splitTags(f.tags).joinToString(" ") { "#$it" }, color = textGray, fontSize = 11.sp)
                                }
                            }
                            if (f.sender.isNotBlank()) {
                                Spacer(Modifier.height(4.dp))
                                Text("来自：${f.sender}", color = textGray, fontSize = 11.sp)
                            }
                            Spacer(Modifier.height(10.dp))
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "编辑",
                                    color = weChatGreen,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium,
                                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                                        // Seeds the dialog fields from this item. The edits live
                                        // only in these states until Save is pressed.
                                        editing = f
                                        editCategory = f.category
                                        editTags = f.tags
                                    }.padding(horizontal = 10.dp, vertical = 5.dp)
                                )
                                Spacer(Modifier.weight(1f))
                                Text(
                                    "取消收藏",
                                    color = dangerRed,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium,
                                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                                        // Removal happens in two places: storage drops entries by
                                        // ts and text, while the in-memory list drops the one
                                        // position found by indexOf. No reload is needed, and the
                                        // filters keep their selection. indexOf compares by
                                        // FavItem equality, and a result of -1 skips both steps.
                                        val idx = favs.indexOf(f)
                                        if (idx >= 0) {
                                            removeFavorite(context, f)
                                            favs = favs.toMutableList().apply { removeAt(idx) }
                                        }
                                    }.padding(horizontal = 10.dp, vertical = 5.dp)
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                }
            }
        }
    }
    // Placed after the Column so the dialog shows over the screen whenever editing is set. Save
    // writes to storage, then reloads the full list and replaces favs so both chip lists refresh.
    // Dismissing or pressing Cancel only clears editing, and the next Edit reseeds the fields
    // anyway.
    editing?.let { target ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    updateFavorite(context, target, editCategory, editTags)
                    favs = loadFavorites(context)
                    editing = null
                }) { Text("保存") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { editing = null }) { Text("取消") }
            },
            title = { Text("编辑分类和标签") },
            text = {
                Column {
                    androidx.compose.material3.OutlinedTextField(
                        value = editCategory,
                        onValueChange = CategoryInputLambda(editCategoryState),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("分类，例如：聊天 / 媒体 / 链接") }
                    )
                    Spacer(Modifier.height(10.dp))
                    androidx.compose.material3.OutlinedTextField(
                        value = editTags,
                        onValueChange = TagsInputLambda(editTagsState),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("标签，空格或逗号分隔") }
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("分类/标签只保存在本机，不跨设备", color = textGray, fontSize = 11.sp)
                }
            }
        )
    }
}

/**
 * A filter chip whose background, text color and weight switch on selected. The caller supplies
 * the click action, which sets that caller's own filter state.
 */
@Composable
private fun FavChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) weChatGreen else Palette.card)
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) Color.White else Palette.text,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal
    )
}
