package com.dalvanix.jialian

/**
 * Zero-argument callback that does nothing, for slots that require an action.
 */
class NoOpAction : () -> Unit {
    override fun invoke() {}
}
