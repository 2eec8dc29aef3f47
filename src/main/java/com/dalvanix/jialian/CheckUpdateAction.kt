/*
 * Runs an update check on the IO dispatcher within the given scope, then stores a newer release in
 * the shared state or shows a toast with the current version.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CheckUpdateAction(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val updInfo: MutableState<UpdateInfo?>
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            val info = withContext(Dispatchers.IO) { Updates.check() }
            val cur = Updates.versionCode(ctx)
            // A null result and an equal code both lead to the toast, e.g. a release code of 12
            // against installed 12.
            if (info != null && info.code > cur) {
                updInfo.value = info
            } else {
                Toast.makeText(ctx, "已是最新版本 v${Updates.versionName(ctx)}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
