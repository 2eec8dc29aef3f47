/*
 * Writes the edited category and tags back to the entry, reloads the list from storage and then
 * closes the editor.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState

// 收藏编辑面板的保存操作：写回分类/标签，刷新列表并关闭编辑面板。
internal class FavoriteSaveAction(
    private val ctx: Context,
    private val ed: FavItem,
    private val editCategory: MutableState<String>,
    private val editTags: MutableState<String>,
    private val items: MutableState<List<FavItem>>,
    private val editing: MutableState<FavItem?>
) : () -> Unit {
    override fun invoke() {
        updateFavorite(
            ctx,
            ed,
            editCategory.value,
            editTags.value
        )
        items.value = loadFavorites(ctx)
        // Setting editing to null closes the editor, and this runs only after the new list has
        // been assigned.
        editing.value = null
    }
}
