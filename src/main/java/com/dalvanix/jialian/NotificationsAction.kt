/*
 * Wraps the notifications callback so that each call forwards to it.
 */
package com.dalvanix.jialian

internal class NotificationsAction(
    private val onNotifications: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onNotifications()
    }
}
