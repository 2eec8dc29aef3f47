/*
 * Click handler that clears showDlQr, undoing what OpenDlQrAction sets.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/** 关闭下载二维码对话框 */
class HideDlQrAction(private val showDlQr: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDlQr.value = false
    }
}
