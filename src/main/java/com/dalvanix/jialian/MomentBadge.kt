/*
 * Holds two badge counters in Compose int state, so any composable reading unread or newMoments
 * recomposes when either is assigned.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.mutableIntStateOf

/** 朋友圈红点状态。 */
object MomentBadge {
    private val _unreadState = mutableIntStateOf(0)
    var unread: Int
        get() = _unreadState.intValue
        set(v) { _unreadState.intValue = v }

    private val _newMomentsState = mutableIntStateOf(0)
    var newMoments: Int
        get() = _newMomentsState.intValue
        set(v) { _newMomentsState.intValue = v }
}
