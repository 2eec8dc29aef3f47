/*
 * Saves profile fields, then reloads the profile into data. A saving flag makes taps during an
 * in-flight save do nothing.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 保存资料字段（/profile/update），成功后重读 /profile/me 再 onDone；saving 期间不重复提交 */
fun saveFields(scope: CoroutineScope, saving: MutableState<Boolean>, ctx: Context, myId: String, data: MutableState<JSONObject?>, fields: JSONObject, onDone: () -> Unit) {
    // The check and the set both happen on the calling thread before launch, so a second tap sees
    // the flag.
    if (saving.value) return
    saving.value = true
    scope.launch {
        try {
            withContext(Dispatchers.IO) { profileNewUpdateFields(fields, myId) }
            // Runs only if the update succeeded. On any failure onDone is skipped, and finally
            // always clears saving.
            data.value = withContext(Dispatchers.IO) { profileNewSaveFieldsMe(myId) }
            onDone(); RainToast.success(ctx, "已保存")
        } catch (e: Exception) { RainToast.error(ctx, e.message ?: "保存失败") } finally { saving.value = false }
    }
}
