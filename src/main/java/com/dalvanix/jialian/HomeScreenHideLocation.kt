/*
 * When called, sets the shared location-page flag to false, hiding that page.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class HomeScreenHideLocation(private val showLocationPage: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showLocationPage.value = false }
}
