/*
 * Adapts a no-argument callback into a function object that calls it.
 */
package com.dalvanix.jialian

/** 无参回调，直接转发给 onPublish：(onPublish: () -> Unit) */
internal class PublishAction(
    private val onPublish: () -> Unit
) : () -> Unit {
    override fun invoke() = onPublish()
}
