/*
 * Callback object that sets the shared showInfo state to true each time it is invoked.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ShowInfoEnabler(private val showInfo: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showInfo.value = true
    }
}
