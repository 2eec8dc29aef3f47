/*
 * Click handler that sets pickDark to true; CloseDarkPickerAction and ApplyDarkModeAction set it
 * back to false.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/** 打开深色模式选择面板 */
class OpenDarkPickerAction(private val pickDark: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pickDark.value = true
    }
}
