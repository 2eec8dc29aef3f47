/*
 * Asks Updates for update information, returning null when none is reported.
 */
package com.dalvanix.jialian

internal suspend fun checkUpdate(): UpdateInfo? = Updates.check()
