/*
 * Fetches a friend's room id on the IO dispatcher, then opens it or shows an error toast.
 */
package com.dalvanix.jialian

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 点一个联系人：取到私聊房间 id，再交给父级切换。 */
internal suspend fun openRoom(
    friend: Friend, ctx: Context,
    onOpenRoom: (String, String) -> Unit,
) {
    val rid = withContext(Dispatchers.IO) { createRoomIdFor(friend) }
    // A blank id means failure; the title uses the remark, or the name when the remark is blank.
    if (rid.isNotBlank()) onOpenRoom(rid, friend.remark.ifBlank { friend.name })
    else RainToast.error(ctx, "打开会话失败")
}
