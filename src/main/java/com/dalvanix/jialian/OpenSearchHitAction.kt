/*
 * Captures the hit and a precomputed room name, so each invocation opens the same room again.
 */
package com.dalvanix.jialian

/** 命中行点击顶层类：把 (h.roomId, roomName) 交给 onOpenRoom。 */
private class OpenSearchHitAction(
    private val onOpenRoom: (String, String) -> Unit,
    private val h: SearchHit,
    private val roomName: String,
) : (() -> Unit) {
    override fun invoke() = onOpenRoom(h.roomId, roomName)
}
