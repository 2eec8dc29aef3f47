/*
 * Sends the new display name to the server first, then mirrors it locally.
 */
package com.dalvanix.jialian

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun profileSaveDisplayName(newName: String, name: androidx.compose.runtime.MutableState<String>) {
    // On failure, returns before any local state changes.
    try { withContext(Dispatchers.IO) { profileSetDisplayName(newName) } } catch (e: Exception) { return }
    try { name.value = newName; Api.setDisplayName(newName) } catch (_: Exception) {}
}
