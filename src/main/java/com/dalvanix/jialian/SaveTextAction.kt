/*
 * Saves the text being edited as either region or signature. It passes a one-key patch to
 * saveMoreInfo, which submits it, reloads the profile and then updates info and edit.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class SaveTextAction(
    private val edit: MutableState<String>,
    private val input: MutableState<String>,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val onSaved: (JSONObject) -> Unit,
    private val context: Context,
    private val myId: String,
    private val info: MutableState<JSONObject>,
) : () -> Unit {
    override fun invoke() {
        // 正在编辑 region 时保存 "region"，否则保存 "signature"。
        val key = if (edit.value == "region") "region" else "signature"
        // Only surrounding whitespace is removed, so an empty input is still sent.
        val patch = JSONObject().put(key, input.value.trim())
        saveMoreInfo(scope, saving, onSaved, context, myId, info, edit, patch)
    }
}

/** 保存“更多信息”的一项：提交 patch，重新取回资料放进 info，回调 onSaved 并退出编辑；失败时提示 */
internal fun saveMoreInfo(
    scope: CoroutineScope, saving: MutableState<Boolean>, onSaved: (JSONObject) -> Unit, ctx: Context,
    myId: String, info: MutableState<JSONObject>, edit: MutableState<String>, patch: JSONObject,
) {
    // saving is set before the coroutine starts, so a second tap that arrives meanwhile returns
    // here and the patch is not sent twice.
    if (saving.value) return
    saving.value = true
    scope.launch {
        try {
            // The update and the reload run in order. If the update throws, the reload and the
            // state changes are skipped and only the toast appears, while finally still resets
            // saving.
            withContext(Dispatchers.IO) { MoreInfoScreenSaveUpdate(patch, myId).invoke(this) }
            val fresh = withContext(Dispatchers.IO) { MoreInfoScreenSaveReload(myId).invoke(this) }
            info.value = fresh; onSaved(fresh); edit.value = ""
        } catch (e: Exception) { RainToast.error(ctx, "保存失败：${e.message ?: ""}") }
        finally { saving.value = false }
    }
}
