/*
 * Click handler that resets the chat background state to null and removes the "chatbg" preference.
 */
package com.dalvanix.jialian

class ClearChatBackgroundAction(private val prefs: android.content.SharedPreferences) : () -> Unit {
    override fun invoke() {
        AppSettings.chatBg.value = null; prefs.edit().remove("chatbg").apply()
    }
}
