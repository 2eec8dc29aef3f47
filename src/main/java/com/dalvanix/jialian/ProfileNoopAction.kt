/*
 * Supplies a callback whose invocation has no effect.
 */
package com.dalvanix.jialian

internal fun profileNoopAction(): () -> Unit {
    return { }
}
