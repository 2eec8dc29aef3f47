/*
 * A no-op () -> Unit singleton for places that need a callback.
 */
package com.dalvanix.jialian

object MomentRowEmptyAction : () -> Unit {
    override fun invoke() {}
}
