/*
 * Saves a chosen gender by building a patch that holds only the gender key. The patch and the
 * shared screen state go to saveMoreInfo, which handles the duplicate-save guard, the reload and
 * the error toast.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SaveGenderAction(
    private val gender: String,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val onSaved: (JSONObject) -> Unit,
    private val context: Context,
    private val myId: String,
    private val info: MutableState<JSONObject>,
    private val edit: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        saveMoreInfo(scope, saving, onSaved, context, myId, info, edit, JSONObject().put("gender", gender))
    }
}
