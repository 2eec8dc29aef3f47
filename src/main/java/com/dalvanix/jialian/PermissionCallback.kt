package com.dalvanix.jialian

object PermissionCallback : (Boolean) -> Unit {
    /**
     * The grant result is ignored; both outcomes do nothing.
     */
    override fun invoke(granted: Boolean) {}
}
