/*
 * Renders the account and security settings, switching between a menu, two full sub-screens and
 * two dialogs through plain string state. The `page` string controls the whole content: "devices"
 * or "delete" returns early with that sub-screen, whose back callback sets `page` back to the
 * empty string to return to the menu. Otherwise the menu is drawn, and the `dialog` string ("pwd"
 * or "security") picks which AlertDialog is drawn over it. The text states for the password, new
 * password, question and answer live here and are passed to the action helpers, so typed text
 * survives recompositions while a dialog is open.
 */
package com.dalvanix.jialian

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation

/** 账号与安全：修改密码、密保问题、登录设备管理、注销账号 */
@Composable
fun AccountSecurityScreen(onBack: () -> Unit, onDeleted: () -> Unit) {
    HideBottomBar()
    // Registered before the early returns below, so it stays in composition while a sub-screen is
    // shown.
    BackHandler { onBack() }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The empty string means the menu itself; only "devices" and "delete" are matched below.
    val page = remember { mutableStateOf("") }
    // The empty string means no dialog; only "pwd" and "security" draw one.
    val dialog = remember { mutableStateOf("") }
    // Both dialogs use this one state for their password field, so text typed in one dialog is
    // still there when the other opens.
    val password = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val question = remember { mutableStateOf("") }
    val answer = remember { mutableStateOf("") }
    // For deletion the user's local part is derived: "@alice:example.org" becomes "@alice" and
    // then "alice"; a null userId gives "".
    when (page.value) {
        "devices" -> return DeviceManagementScreen { page.value = "" }
        "delete" -> return DeleteAccountScreen((Api.userId ?: "").substringBefore(":").removePrefix("@"), { page.value = "" }, onDeleted)
    }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("账号与安全", onBack)
        Column(Modifier.fillMaxWidth().background(Palette.card)) {
            MenuRow("修改密码", ResetPasswordDialogAction(dialog, password, newPassword))
            MenuRow("密保问题", SecurityQuestionAction(dialog, password, answer))
            // These two rows replace the whole screen on the next recomposition through the early
            // returns above.
            MenuRow("登录设备管理") { page.value = "devices" }
            MenuRow("注销账号") { page.value = "delete" }
        }
    }
    // One transformation instance is reused by every password field in both dialogs.
    val pw = PasswordVisualTransformation()
    // Drawn after the Column so the dialog sits above the menu; any other value of dialog draws
    // nothing.
    when (dialog.value) {
        "pwd" -> AlertDialog(onDismissRequest = ClearDialogAction(dialog), title = { Text("修改密码") },
            text = { Column {
                OutlinedTextField(password.value, SettingsPasswordChanged(password), label = { Text("当前密码") }, visualTransformation = pw, singleLine = true)
                OutlinedTextField(newPassword.value, SettingsConfirmChanged(newPassword), label = { Text("新密码") }, visualTransformation = pw, singleLine = true)
            } },
            confirmButton = { TextButton(onClick = ChangePasswordAction(scope, ctx, newPassword, password, dialog)) { Text("确定") } },
            dismissButton = { TextButton(onClick = DismissDialogAction(dialog)) { Text("取消") } })
        "security" -> AlertDialog(onDismissRequest = ClearDialogAction(dialog), title = { Text("密保问题") },
            text = { Column {
                OutlinedTextField(password.value, SettingsPasswordEdit(password), label = { Text("登录密码") }, visualTransformation = pw, singleLine = true)
                OutlinedTextField(question.value, SettingsQuestionEdit(question), label = { Text("问题") }, singleLine = true)
                OutlinedTextField(answer.value, SettingsAnswerEdit(answer), label = { Text("答案") }, singleLine = true)
            } },
            confirmButton = { TextButton(onClick = SecuritySaveClick(scope, ctx, password, question, answer, dialog)) { Text("保存") } },
            dismissButton = { TextButton(onClick = DismissDialogAction(dialog)) { Text("取消") } })
    }
}
