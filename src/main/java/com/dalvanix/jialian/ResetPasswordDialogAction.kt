package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/** 打开修改密码对话框并清空输入 */
class ResetPasswordDialogAction(private val dialog: MutableState<String>, private val p1: MutableState<String>, private val p2: MutableState<String>) : () -> Unit { override fun invoke(){ dialog.value = "pwd"; p1.value = ""; p2.value = "" } }
