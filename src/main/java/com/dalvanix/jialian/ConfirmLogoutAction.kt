/*
 * Click handler that clears logoutConfirm, which hides the confirmation, before it calls onLogout.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class ConfirmLogoutAction(private val onLogout: () -> Unit, private val logoutConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        logoutConfirm.value = false; onLogout()
    }
}
