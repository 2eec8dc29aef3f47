package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/** 打开修改密码对话框并清空输入 */
class ResetPasswordDialogAction(private val dialog: MutableState<String>, private val password: MutableState<String>, private val newPassword: MutableState<String>) : () -> Unit { override fun invoke(){ dialog.value = "pwd"; password.value = ""; newPassword.value = "" } }
