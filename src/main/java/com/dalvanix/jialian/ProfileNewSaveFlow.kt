/*
 * Saves the nickname and then reloads the profile, both on Dispatchers.IO. On success the reload
 * replaces data and the name dialog closes. On failure a toast is shown and the dialog stays open,
 * and saving is cleared in either case.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ProfileNewSaveFlow(
    private val myId: String,
    private val nameInput: MutableState<String>,
    private val data: MutableState<JSONObject>,
    private val showName: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
                    try {
                        withContext(
                        Dispatchers.IO,
                            block = ProfileNewSaveNickname(myId, nameInput))
                        // Runs only after the update has returned without throwing.
                        val fresh =
                        withContext(
                            Dispatchers.IO,
                            block = ProfileNewSaveReload(myId))
                        // If the reply has no non-blank id, the old data is kept, but the dialog
                        // still closes.
                        if (fresh.optString("id").isNotBlank())
                            data.value = fresh
                        showName.value = false
                    } catch (e: Exception) {
                        // Errors are shown; the name dialog stays open.
                        if (e is CancellationException) throw e
                        RainToast.show(e.message ?: "保存失败", false)
                    } finally { saving.value = false }
                }
}
