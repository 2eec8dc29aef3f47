package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/** 取消踢人菜单。 */
internal fun clearKickTarget(kickTarget: MutableState<String?>) { kickTarget.value = null }
