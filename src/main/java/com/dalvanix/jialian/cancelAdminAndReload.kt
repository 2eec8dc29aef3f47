/*
 * Sets a member's power level to zero off the main thread and shows the result in a toast. It then
 * bumps plVersion, closes the member info and reloads the member list, and it does these steps
 * even when the change failed.
 */
package com.dalvanix.jialian

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun cancelAdminAndReload(ctx: android.content.Context, roomId: String, memberId: String, plVersion: androidx.compose.runtime.MutableIntState, memberInfo: androidx.compose.runtime.MutableState<String?>, scope: kotlinx.coroutines.CoroutineScope, members: androidx.compose.runtime.MutableState<Map<String, String>>, myPL: androidx.compose.runtime.MutableIntState) {
    // Only the power call runs on the IO dispatcher; withContext then resumes on the caller's
    // dispatcher before the toast is shown.
    val ok = withContext(Dispatchers.IO) { setUserPowerZero(roomId, memberId) }
    Toast.makeText(ctx, if (ok) "已取消管理员" else "操作失败", Toast.LENGTH_SHORT).show()
    // This is incremented on success and on failure alike.
    plVersion.intValue++
    memberInfo.value = null
    reloadMembers(scope, ctx, roomId, members, myPL)
}
