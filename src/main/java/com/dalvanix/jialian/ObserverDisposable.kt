/*
 * Wraps a lifecycle observer registration as a Compose effect result, so disposing the effect
 * detaches that observer from its owner.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// 释放时把生命周期观察者从 owner 上移除
internal class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() { owner.lifecycle.removeObserver(observer) }
}
