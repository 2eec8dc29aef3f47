package com.dalvanix.jialian

import android.app.Activity
import android.graphics.Color
import android.view.View

import androidx.core.view.WindowCompat

/** Make the system bars follow the theme. */
internal suspend fun applyStatusBarStyle(view: View) {
    // Any failure leaves the bars as they were; non-Activity contexts return early.
    try {
        val act = (view.context as? Activity) ?: return
        val win = act.window ?: return
        // dark icons on light bars, light icons on dark bars
        WindowCompat.getInsetsController(win, view).isAppearanceLightStatusBars = !Palette.dark
        WindowCompat.getInsetsController(win, view).isAppearanceLightNavigationBars = !Palette.dark
        // Bar colour follows Palette.dark, matching the icon contrast set above.
        val barColor = Color.parseColor(if (Palette.dark) "#111111" else "#F7F7F7")
        win.statusBarColor = barColor
        win.navigationBarColor = barColor
    } catch (_: Exception) {
    }
}
