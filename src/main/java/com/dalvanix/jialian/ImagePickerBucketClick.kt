/*
 * Holds a chosen bucket and the sheet's visibility state, and when invoked selects that bucket's
 * id and closes the sheet.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ImagePickerBucketClick(
    private val bucket: Pair<String, String>,
    private val bucketId: MutableState<String?>,
    private val showBuckets: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        bucketId.value = bucket.first
        showBuckets.value = false
    }
}
