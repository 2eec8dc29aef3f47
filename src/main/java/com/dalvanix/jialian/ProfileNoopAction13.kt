package com.dalvanix.jialian

/**
 * Returns an empty callback; invoking it changes no state.
 */
internal fun profileNoopAction13(): () -> Unit {
    return { }
}
