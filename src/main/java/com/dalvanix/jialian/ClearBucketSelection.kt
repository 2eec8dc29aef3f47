package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/** Clears the selected bucket and hides the bucket list. */
private class ClearBucketSelection(
    private val bucketId: MutableState<String?>,
    private val showBuckets: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { clearAndDismiss() }
    fun clearAndDismiss() {
        // Clearing the id before hiding means the list closes with no bucket selected.
        bucketId.value = null
        showBuckets.value = false
    }
}
