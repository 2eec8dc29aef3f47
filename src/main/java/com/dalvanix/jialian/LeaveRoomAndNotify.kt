/*
 * Leaves a room on the IO dispatcher, then reports success through a callback or failure through a
 * toast.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 退出群
suspend fun leaveRoomAndNotify(onLeft:()->Unit, ctx:Context, roomId:String) {
    // onLeft is skipped whenever leaveRoom throws.
    try { withContext(Dispatchers.IO) { leaveRoom(roomId) }; onLeft() }
    catch(e:Exception){ Toast.makeText(ctx,"退出失败："+(e.message ?: ""),Toast.LENGTH_SHORT).show() }
}
