/*
 * Click handler that only clears the pickDark flag and writes no preference.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/** 关闭深色模式选择面板 */
class CloseDarkPickerAction(private val pickDark: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pickDark.value = false
    }
}
