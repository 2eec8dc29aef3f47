/*
 * Stateless click handler that only forwards to GroupCall.toggleMinimize.
 */
package com.dalvanix.jialian

object GroupActiveMinimizeClick : () -> Unit {
    override fun invoke() {
        GroupCall.toggleMinimize()
    }
}
