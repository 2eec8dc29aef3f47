/*
 * Builds a callback that sets showFavPick to false when invoked.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

fun hideFavPicker(showFavPick: MutableState<Boolean>): () -> Unit = { showFavPick.value = false }
