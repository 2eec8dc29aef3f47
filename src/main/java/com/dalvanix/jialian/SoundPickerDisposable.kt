/*
 * Serves as the disposal result of a disposable effect. When it is disposed, it stops any sound
 * preview through the shared player and playing-flag states.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class SoundPickerDisposable(
    private val mp: MutableState<android.media.MediaPlayer?>,
    private val playing: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() { stopSoundPreview(mp, playing) }
}
