/*
 * The singleton holds one shared Compose state, so every composable reading invite recomposes when
 * it changes.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 当前待处理的收听邀请，无则为 null */
object JoinListen {
    val invite: MutableState<ListenInvite?> = mutableStateOf(null)
}
