/*
 * Private function object whose invoke does nothing, serving as an empty callback.
 */
package com.dalvanix.jialian

private object ChatScreenNoop : () -> Unit {
    override fun invoke() {}
}
