package com.dalvanix.jialian

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

// Call vibrate switch: updates the state and persists the choice.
internal class MainActivityKtSettingsScreen27_1_13_1_1(private val `$prefs` : SharedPreferences, private val `$vib`
: MutableState<Boolean>) : Function1<Boolean, Unit> {
    /**
     * The state updates first, and apply() persists asynchronously, so the UI never waits on the
     * disk write.
     */
    override fun invoke(p1: Boolean) {
        `$vib`.value = p1
        `$prefs`.edit().putBoolean("call_vibrate", p1).apply()
    }
}
