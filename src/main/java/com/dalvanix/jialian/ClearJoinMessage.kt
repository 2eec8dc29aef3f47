package com.dalvanix.jialian

object ClearJoinMessage : () -> Unit {
    override fun invoke() {
        // Every call resets JoinListen.m to null; nothing else changes.
        JoinListen.m.value = null
    }
}
