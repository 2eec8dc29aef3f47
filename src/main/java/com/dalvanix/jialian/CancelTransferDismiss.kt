/*
 * Click handler object that sets the shared transferConfirm state back to null.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

// 取消转让：仅关掉确认框，不调接口
internal class CancelTransferDismiss(private val transferConfirm: MutableState<String?>) : () -> Unit {
    override fun invoke() { transferConfirm.value = null }
}
