/*
 * Runs the ownership transfer on the IO dispatcher via transferOwnerOk. Back on the caller's
 * dispatcher, it then shows a toast with the result and refreshes member state.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun transferOwnerCoroutine(
    ctx: Context, newOwnerName: String, newOwner: String, roomId: String, ownerId: MutableState<String?>,
    plVersion: MutableIntState, memberInfo: MutableState<String?>, scope: CoroutineScope,
    members: MutableState<Map<String, String>>, myPL: MutableIntState
) {
    val ok = withContext(Dispatchers.IO) { transferOwnerOk(roomId, newOwner) }
    Toast.makeText(
        ctx,
        if (ok) "已把群主转让给 $newOwnerName" else "转让失败",
        Toast.LENGTH_SHORT
    ).show()
    // ownerId moves to newOwner only on success; on failure it keeps the old owner, while the
    // refresh below still runs.
    if (ok) { ownerId.value = newOwner }
    plVersion.intValue++; memberInfo.value = null; reloadMembers(scope, ctx, roomId, members, myPL)
}
