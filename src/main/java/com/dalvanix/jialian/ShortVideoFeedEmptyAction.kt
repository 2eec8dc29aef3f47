/*
 * A private do-nothing object that can be used wherever a () -> Unit callback is required.
 */
package com.dalvanix.jialian

private object ShortVideoFeedEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
