/*
 * Wraps onBack in a function object and forwards each invocation unchanged.
 */
package com.dalvanix.jialian

private class TopBarBackAction(private val onBack: () -> Unit) : () -> Unit {
    override fun invoke() { onBack() }
}
