/*
 * Click handler that hides the logout confirmation without logging out.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class DismissLogoutAction(private val logoutConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        logoutConfirm.value = false
    }
}
