/*
 * Builds a callback that empties the edit text state when invoked.
 */
package com.dalvanix.jialian

internal fun profileClearEdit(edit: androidx.compose.runtime.MutableState<String>): () -> Unit {
    return { edit.value = "" }
}
