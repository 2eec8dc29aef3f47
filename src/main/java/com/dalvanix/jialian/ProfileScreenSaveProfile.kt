/*
 * Launches a coroutine that sends the gender, region and signature states to the server on the IO
 * dispatcher, then shows a success toast or an error toast carrying the exception's message.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 性别 / 地区 / 签名一起提交到 /profile/set */
fun profileScreenSaveProfile(scope: CoroutineScope, ctx: Context, gender: MutableState<String>, region: MutableState<String>, signature: MutableState<String>) {
    scope.launch {
        try { withContext(Dispatchers.IO) { saveProfileRequest(gender, region, signature) }; RainToast.success(ctx, "已保存") }
        catch (e: Exception) { RainToast.error(ctx, e.message ?: "保存失败") }
    }
}
