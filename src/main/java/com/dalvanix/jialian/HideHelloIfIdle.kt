/*
 * Hides the hello input unless a friend request send is still running.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

private fun hideHelloIfIdle(showHelloState: MutableState<Boolean>, sendingState: MutableState<Boolean>) {
    if (!sendingState.value) showHelloState.value = false
}
