/*
 * Sets who may invite by writing an invite level for the room, then updates the local state and
 * shows a toast.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 允许成员邀请 开关设置
suspend fun toggleInviteLevel(on:Boolean, ctx:Context, roomId:String, inviteLv:MutableIntState) {
    // Enabled maps to level 0, and disabled maps to 50.
    val lv = if (on) 0 else 50
    val ok = withContext(Dispatchers.IO) { setInviteLevel(roomId, lv) }
    // inviteLv changes only when setInviteLevel returns true.
    if (ok) { inviteLv.intValue = lv; Toast.makeText(ctx, if (on) "已允许成员邀请" else "已关闭，仅群主/管理员可邀请", Toast.LENGTH_SHORT).show() }
    else RainToast.error(ctx, "设置失败")
}
