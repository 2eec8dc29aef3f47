package com.dalvanix.jialian

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun profileSaveDisplayName(v: String, name: androidx.compose.runtime.MutableState<String>) {
    // On request failure, return early so name and Api stay unchanged.
    try { withContext(Dispatchers.IO) { profileSetDisplayName(v) } } catch (e: Exception) { return }
    try { name.value = v; Api.setDisplayName(v) } catch (_: Exception) {}
}
