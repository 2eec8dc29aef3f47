/*
 * Click handler that sets the shared font scale and saves it under "fontScale".
 */
package com.dalvanix.jialian

class ApplyFontScaleAction(private val scale: Float, private val prefs: android.content.SharedPreferences) : () -> Unit {
    override fun invoke() { AppSettings.fontScale.value = scale; prefs.edit().putFloat("fontScale", scale).apply() }
}
