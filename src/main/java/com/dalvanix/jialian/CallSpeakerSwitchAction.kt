package com.dalvanix.jialian

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

// Call speaker switch: updates the state and persists the choice.
internal class CallSpeakerSwitchAction(private val prefs: SharedPreferences, private val
speaker: MutableState<Boolean>) : Function1<Boolean, Unit> {
    /**
     * The state updates first, and apply() persists asynchronously, so the UI never waits on the
     * disk write.
     */
    override fun invoke(checked: Boolean) {
        speaker.value = checked
        prefs.edit().putBoolean("call_speaker", checked).apply()
    }
}
