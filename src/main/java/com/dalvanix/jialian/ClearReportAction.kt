/*
 * When invoked, sets the shared report target to null, clearing it.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ClearReportAction(
    private val reportFor: MutableState<ShortVideoItem?>,
) : () -> Unit {

    override fun invoke() {
        reportFor.value = null
    }
}
