package com.dalvanix.jialian

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

// Call vibrate switch: updates the state and persists the choice.
internal class CallVibrateSwitchAction(private val prefs: SharedPreferences, private val vib
: MutableState<Boolean>) : Function1<Boolean, Unit> {
    /**
     * The state updates first, and apply() persists asynchronously, so the UI never waits on the
     * disk write.
     */
    override fun invoke(checked: Boolean) {
        vib.value = checked
        prefs.edit().putBoolean("call_vibrate", checked).apply()
    }
}
