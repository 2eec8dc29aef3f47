/*
 * Adapts a cancel callback into a no-argument function object that just runs it.
 */
package com.dalvanix.jialian

internal class AvatarCropCancelAction(
    private val onCancel: () -> Unit,
) : () -> Unit {
    override fun invoke() = onCancel()
}
