/*
 * Click handler that sets Palette.mode to the chosen mode, saves it under "dark_mode", and closes
 * the picker.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/** 应用深色模式并关闭面板 */
class ApplyDarkModeAction(private val mode: Int, private val prefs: android.content.SharedPreferences, private val pickDark: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        Palette.mode = mode; prefs.edit().putInt("dark_mode", mode).apply(); pickDark.value = false
    }
}
