package com.dalvanix.jialian

object ClearJoinMessage : () -> Unit {
    override fun invoke() {
        // Every call resets JoinListen.invite to null; nothing else changes.
        JoinListen.invite.value = null
    }
}
