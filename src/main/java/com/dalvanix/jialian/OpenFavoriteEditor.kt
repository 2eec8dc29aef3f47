/*
 * A no-argument callback that copies one favorite into the editor's state fields to start editing.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

private class OpenFavoriteEditor(
    private val f: FavItem,
    private val editing: MutableState<FavItem?>,
    private val editCategory: MutableState<String>,
    private val editTags: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        editing.value = f
        // A blank category is replaced by the default "聊天".
        editCategory.value = f.category.ifBlank { "聊天" }
        editTags.value = f.tags
    }
}
