/*
 * Mini bar handler that calls GroupCall.toggleMinimize, the same call as GroupActiveMinimizeClick.
 */
package com.dalvanix.jialian

object GroupCallMiniBarMinimize : () -> Unit {
    override fun invoke() {
        GroupCall.toggleMinimize()
    }
}
