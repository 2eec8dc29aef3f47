/*
 * Supplies a callback that does nothing when called.
 */
package com.dalvanix.jialian

internal fun profileEmptyAction(): () -> Unit {
    return { }
}
