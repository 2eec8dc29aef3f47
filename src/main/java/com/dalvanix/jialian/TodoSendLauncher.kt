package com.dalvanix.jialian

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Safe to launch from the main thread because the network work runs on IO.
 */
private class TodoSendLauncher(private val roomId: String, private val label: String) {
    // Send failures are silently ignored
    suspend fun run() { try { withContext(Dispatchers.IO) { TodoSendJob(roomId, label).run() } } catch (_: Exception) {} }
}
