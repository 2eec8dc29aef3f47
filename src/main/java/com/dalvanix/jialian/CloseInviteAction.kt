/*
 * Zero-argument callable that clears the shared inviting flag when invoked.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class CloseInviteAction(private val inviting: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { inviting.value = false }
}
