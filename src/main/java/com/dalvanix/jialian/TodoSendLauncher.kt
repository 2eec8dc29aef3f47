package com.dalvanix.jialian

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Safe to launch from the main thread because the network work runs on IO.
 */
private class TodoSendLauncher(private val roomId: String, private val label: String) {
    // A send failure shows an error toast; cancellation goes on to the caller.
    suspend fun run() { try { withContext(Dispatchers.IO) { TodoSendJob(roomId, label).run() } } catch (e: CancellationException) { throw e } catch (_: Exception) { RainToast.show("待办发送失败", false) } }
}
