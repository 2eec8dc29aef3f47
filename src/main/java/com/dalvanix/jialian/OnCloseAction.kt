/*
 * Wraps a close callback in a class that forwards each invocation unchanged.
 */
package com.dalvanix.jialian

 private class OnCloseAction(private val onClose: () -> Unit) : (() -> Unit)
{
    override fun invoke() =onClose()
}
