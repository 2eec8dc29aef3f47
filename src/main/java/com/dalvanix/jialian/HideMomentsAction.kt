/*
 * When called, sets the shared moments-page flag to false, hiding that page.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class HideMomentsAction(private val showMomentsPage: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showMomentsPage.value = false }
}
