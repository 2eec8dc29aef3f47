/*
 * Starts a nickname save in the given scope and uses saving to guard against double taps.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class ProfileNewSaveClick(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val myId: String,
    private val nameInput: MutableState<String>,
    private val data: MutableState<JSONObject>,
    private val showName: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
                if (saving.value) return
                // The flag is set before launch, so taps that arrive before the coroutine runs are
                // also rejected; ProfileNewSaveFlow clears it when it finishes.
                saving.value = true
                scope.launch(block = ProfileNewSaveFlow(myId, nameInput, data, showName, saving))
            }
}
