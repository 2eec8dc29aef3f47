/*
 * Holds an observable map of typing entries keyed by room id.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.mutableStateMapOf

/** 全局输入状态（对方正在输入） */
object TypingState { val map = mutableStateMapOf<String, TypingInfo>()
    /**
     * Removes only when at still matches, so a newer entry survives.
     */
    fun clearIf(roomId: String, at: Long) { if (map[roomId]?.at == at) map.remove(roomId) } }
