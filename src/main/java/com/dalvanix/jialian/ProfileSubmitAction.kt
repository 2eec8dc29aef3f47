/*
 * Saves the field named by the edit key from the trimmed input, then empties the key to close the
 * editor. Region and signature change local state before profileScreenSaveProfile; name and rain
 * id are saved in launched coroutines.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ProfileSubmitAction(
    private val scope: CoroutineScope,
    private val inputState: MutableState<String>,
    private val editState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val regionState: MutableState<String>,
    private val ctx: Context,
    private val genderState: MutableState<String>,
    private val signatureState: MutableState<String>,
    private val rainIdState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
            val txt = inputState.value.trim()
            // Any other edit key saves nothing, yet the key is still emptied below.
            when (editState.value) {
                "name" -> scope.launch { profileSaveDisplayName(txt, nameState) }
                "region" -> { regionState.value = txt; profileScreenSaveProfile(scope, ctx, genderState, regionState, signatureState) }
                "signature" -> { signatureState.value = txt; profileScreenSaveProfile(scope, ctx, genderState, regionState, signatureState) }
                "rain" -> scope.launch {
                    try {
                        withContext(Dispatchers.IO) {
                            Api.social("/profile/set", JSONObject().put("rain_id", txt))
                        }
                        // Set only after the server call returns, so a failure keeps the old id.
                        rainIdState.value = txt
                        RainToast.success(ctx, "\u0072\u0061\u0069\u006e \u53f7\u5df2\u66f4\u65b0")
                    } catch (e: Exception) {
                        Toast.makeText(ctx, e.message ?: "修改失败", Toast.LENGTH_LONG).show()
                    }
                }
            }
            // Runs before the launched saves finish; they use the captured txt, not the key.
            editState.value = ""
        }
}
