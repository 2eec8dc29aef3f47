package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONObject

// Stands in for GroupCall.kt (still in pending-files.txt, needs org.webrtc) until issue 13 brings it
// in: only the members SyncService calls.
object GroupCall {
    var state: MutableIntState = mutableIntStateOf(0)

    fun onIncoming(ctx: Context, rid: String, c: JSONObject): Unit = TODO("13")
}
