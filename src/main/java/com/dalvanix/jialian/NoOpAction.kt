package com.dalvanix.jialian

/**
 * One shared empty handler that does nothing when it is invoked,
 * for slots that require an action.
 */
class NoOpAction : () -> Unit {
    override fun invoke() {}
}
