/*
 * A no-argument callback that removes one favorite, then refreshes the shared list state.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState

private class DeleteFavoriteAction(
    private val ctx: Context,
    private val f: FavItem,
    private val items: MutableState<List<FavItem>>,
) : () -> Unit {
    override fun invoke() {
        removeFavorite(ctx, f)
        // Reloading after removal keeps the state in line with storage.
        items.value = loadFavorites(ctx)
    }
}
