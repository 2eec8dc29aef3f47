/*
 * Builds one moment row's callbacks against caller-owned state and passes them with the item to
 * MomentRow; delete calls the API on the IO dispatcher inside scope.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun LazyItemScope.MomentItemContent(
    index: Int,
    items: List<MomentItem>,
    nameMap: MutableState<Map<Int, String>>,
    menuFor: MutableState<Int>,
    scope: CoroutineScope,
    tick: MutableIntState,
    commentFor: MutableState<MomentItem?>,
    commentText: MutableState<String>,
    ctx: Context,
    galleryUrls: MutableState<List<String>>,
    galleryIndex: MutableIntState,
    playing: MutableState<String>
) {
    // Throws IndexOutOfBoundsException if index is outside items.
    val item = items[index]
    val map = nameMap.value
    // True only while menuFor holds this item's id.
    val expanded = menuFor.value == item.id
    val onMenu = menuToggle(item, menuFor)
    val onLike = menuLike(scope, menuFor, item, tick)
    val onComment = commentOpen(item, menuFor, commentFor, commentText)
    // Resets menuFor to -1 first, then bumps tick only if the delete request returns without
    // throwing; any Exception shows the failure toast instead.
    val onDelete: () -> Unit = {
        menuFor.value = -1
        scope.launch {
            try {
                withContext(Dispatchers.IO) { Api.social("/moment/delete", JSONObject().put("moment_id", item.id)) }
                RainToast.success(ctx, "已删除"); tick.intValue = tick.intValue + 1
            } catch (e: Exception) { RainToast.error(ctx, "删除失败") }
        }
    }
    // remember keeps one lambda instance across recompositions of this row.
    val onGallery: (List<String>, Int) -> Unit = remember {
        { urls, i ->
            galleryUrls.value = urls
            galleryIndex.intValue = i
        }
    }
    // Strips a leading vid: so "vid:a.mp4" becomes "a.mp4"; other media pass unchanged.
    val onPlay = { playing.value = item.media.removePrefix("vid:") }
    MomentRow(item, map, expanded, onMenu, onLike, onComment, onDelete, onGallery, onPlay)
}
