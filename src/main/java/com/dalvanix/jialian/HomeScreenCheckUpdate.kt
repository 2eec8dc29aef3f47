package com.dalvanix.jialian

/**
 * Returns whatever Updates.check gives, null included, unchanged.
 */
private suspend fun checkUpdate(): UpdateInfo? = Updates.check()
