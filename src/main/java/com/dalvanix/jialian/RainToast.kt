/*
 * Holds one app-wide toast in Compose state, so any composable that reads current recomposes when
 * show, success or error replaces the message.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.mutableStateOf

// ── 全站提示 ──
//   消息存进 Compose 状态，界面读取 current 显示。
//   · 新提示直接覆盖旧的；ctx 参数不使用。
object RainToast {
    data class Msg(val text: String, val ok: Boolean, val seq: Long)

    private val state = mutableStateOf<Msg?>(null)
    val current: Msg? get() = state.value

    fun show(text: String, ok: Boolean) {
        // The millisecond timestamp makes repeated identical texts compare unequal, so the UI sees
        // each call as a new message.
        state.value = Msg(text, ok, System.currentTimeMillis())
    }
    fun success(ctx: Context, text: String, duration: Int = 0) = show(text, true)
    fun error(ctx: Context, text: String) = show(text, false)

    internal fun clear() { state.value = null }
}
