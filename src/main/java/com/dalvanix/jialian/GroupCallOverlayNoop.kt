/*
 * Handler that does nothing when invoked, giving a callback with no effect.
 */
package com.dalvanix.jialian

object GroupCallOverlayNoop : () -> Unit {
    override fun invoke() {
    }
}
