/*
 * Wraps a close callback in a function object that calls it when invoked.
 */
package com.dalvanix.jialian

class MomentViewerCloseAction(
    private val onClose: () -> Unit
) : () -> Unit {
    override fun invoke(){ onClose() }
}
