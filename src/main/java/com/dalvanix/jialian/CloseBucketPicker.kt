/*
 * Hides the bucket picker by setting its shared visibility state to false when invoked.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

private class CloseBucketPicker(private val showBuckets: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { dismiss() }
    fun dismiss() { showBuckets.value = false }
}
