/*
 * Builds a predicate matching only items whose perm is the notification-posting permission.
 */
package com.dalvanix.jialian

internal fun postNotificationsFilter(): (PermItem) -> Boolean = { it.perm == "android.permission.POST_NOTIFICATIONS" }
