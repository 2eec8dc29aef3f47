package com.dalvanix.jialian

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 我的资料：头像（选图、裁剪、上传）、昵称、rain 号、状态、拍一拍、性别、地区、个性签名 */
@Composable
fun ProfileNewScreen(onBack: () -> Unit) {
    HideBottomBar()
    BackHandler { onBack() }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val myId = remember { (Api.userId ?: "").substringBefore(":").removePrefix("@") }
    val data = remember { mutableStateOf(JSONObject()) }
    @Suppress("UNCHECKED_CAST") val dataN = (data as Any) as MutableState<JSONObject?>
    val saving = remember { mutableStateOf(false) }
    val showName = remember { mutableStateOf(false) }
    val showStatus = remember { mutableStateOf(false) }
    val showPat = remember { mutableStateOf(false) }
    val nameInput = remember { mutableStateOf("") }
    val statusEmoji = remember { mutableStateOf("") }
    val statusText = remember { mutableStateOf("") }
    val patInput = remember { mutableStateOf("") }
    val edit = remember { mutableStateOf("") }
    val input = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val gender = remember { mutableStateOf("") }
    val region = remember { mutableStateOf("") }
    val signature = remember { mutableStateOf("") }
    val rainId = remember { mutableStateOf("") }
    val crop = remember { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(Unit) { try { data.value = withContext(Dispatchers.IO) { profileNewLoadMe(myId) } } catch (_: Exception) {} }
    val d = data.value
    LaunchedEffect(d) {
        name.value = d.optString("nickname"); gender.value = d.optString("gender"); region.value = d.optString("region")
        signature.value = d.optString("signature"); rainId.value = d.optString("rain_id").ifBlank { myId }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) crop.value = AvatarBitmapLoader(ctx, uri).load() }
    val status = (d.optString("statusEmoji") + " " + d.optString("statusText")).trim()
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("个人资料", onBack)
        Column(Modifier.fillMaxWidth().background(Palette.card)) {
            Row(Modifier.fillMaxWidth().clickable { picker.launch("image/*") }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("头像", Modifier.weight(1f), color = Palette.text, fontSize = 16.sp)
                Avatar(name.value, 56, Api.userId)
            }
            ProfileRow("昵称", name.value) { nameInput.value = name.value; showName.value = true }
            ProfileRow("rain 号", rainId.value) { input.value = rainId.value; edit.value = "rain" }
            ProfileRow("状态", status.ifBlank { "未设置" }) { statusEmoji.value = d.optString("statusEmoji"); statusText.value = d.optString("statusText"); showStatus.value = true }
            ProfileRow("拍一拍", d.optString("patText")) { patInput.value = d.optString("patText"); showPat.value = true }
            ProfileRow("性别", mapOf("m" to "男", "f" to "女")[gender.value] ?: "未设置") { edit.value = "gender" }
            ProfileRow("地区", region.value) { input.value = region.value; edit.value = "region" }
            ProfileRow("个性签名", signature.value) { input.value = signature.value; edit.value = "signature" }
        }
    }
    if (showName.value) AlertDialog(onDismissRequest = ProfileNewCancelClick(saving, showName), title = { Text("修改昵称") },
        text = { OutlinedTextField(nameInput.value, ProfileNewNameChange(nameInput), singleLine = true, label = { Text("昵称") }) },
        confirmButton = { TextButton(onClick = ProfileNewSaveClick(scope, saving, myId, nameInput, data, showName)) { ProfileNewSaveButtonText(saving)(this) } },
        dismissButton = { TextButton(onClick = ProfileNewCancelClick(saving, showName)) { Text("取消") } })
    if (showStatus.value) AlertDialog(onDismissRequest = ProfileNewHideStatusIfIdle(saving, showStatus), title = { Text("设置状态") },
        text = { Column {
            Row { listOf("😊", "💼", "🏃", "😴", "🎮").forEach { e -> Text(e, Modifier.clickable(onClick = ProfileNewPickEmoji(e, statusEmoji)).padding(8.dp), fontSize = 22.sp) } }
            OutlinedTextField(statusText.value, ProfileNewStatusTextChanged(statusText), singleLine = true, label = { Text(statusEmoji.value + " 状态") })
        } },
        confirmButton = { TextButton(onClick = ProfileNewSaveStatus(statusEmoji, statusText, showStatus, scope, saving, ctx, myId, dataN)) { ProfileNewSaveButtonText(saving)(this) } },
        dismissButton = { TextButton(onClick = ProfileNewClearStatus(saving, showStatus, scope, ctx, myId, dataN)) { Text("清除状态") } })
    if (showPat.value) AlertDialog(onDismissRequest = ProfileNewHidePatIfIdle(saving, showPat), title = { Text("拍一拍") },
        text = { OutlinedTextField(patInput.value, ProfileNewPatTextChanged(patInput), singleLine = true, label = { Text("拍了拍我的…") }) },
        confirmButton = { TextButton(onClick = ProfileNewSavePat(patInput, showPat, scope, saving, ctx, myId, dataN)) { ProfileNewSaveButtonText(saving)(this) } },
        dismissButton = { TextButton(onClick = ProfileNewHidePat(showPat)) { Text("取消") } })
    when (edit.value) {
        // 性别、地区、个性签名走“更多信息”的保存（提交后重新取回资料）
        "gender" -> AlertDialog(onDismissRequest = ClearEditIfIdleAction(saving, edit), title = { Text("性别") }, text = {}, confirmButton = {
            TextButton(onClick = SaveGenderAction("m", scope, saving, {}, ctx, myId, data, edit)) { Text("男") }
            TextButton(onClick = SaveGenderAction("f", scope, saving, {}, ctx, myId, data, edit)) { Text("女") }
        })
        "region", "signature" -> AlertDialog(onDismissRequest = ClearEditIfIdleAction(saving, edit),
            text = { OutlinedTextField(input.value, MoreInfoInputChange(input), singleLine = true, label = { Text(if (edit.value == "region") "地区" else "个性签名") }) },
            confirmButton = { TextButton(onClick = SaveTextAction(edit, input, scope, saving, {}, ctx, myId, data)) { SaveButtonLabel(saving)(this) } },
            dismissButton = { TextButton(onClick = ClearEditAction(edit)) { Text("取消") } })
        "rain" -> AlertDialog(onDismissRequest = profileClearEdit(edit),
            text = { OutlinedTextField(input.value, SetInputAction(input), singleLine = true, label = { Text("rain 号") }) },
            confirmButton = { TextButton(onClick = ProfileSubmitAction(scope, input, edit, name, region, ctx, gender, signature, rainId)) { Text("保存") } },
            dismissButton = { TextButton(onClick = profileClearEdit(edit)) { Text("取消") } })
    }
    crop.value?.let { bmp ->
        AvatarCropDialog(bmp, { crop.value = null }) { bytes ->
            crop.value = null
            scope.launch {
                try {
                    val url = withContext(Dispatchers.IO) { profileNewUploadAvatarUrl(bytes) }
                    withContext(Dispatchers.IO) { profileNewUploadAvatar(myId, url) }
                    data.value = withContext(Dispatchers.IO) { profileNewReloadAfterAvatar(myId) }
                    RainToast.success(ctx, "头像已更新")
                } catch (e: Exception) { RainToast.error(ctx, "上传失败") }
            }
        }
    }
}

@Composable
private fun ProfileRow(title: String, value: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = Palette.text, fontSize = 16.sp)
        Spacer(Modifier.weight(1f))
        Text(value, color = Palette.sub, fontSize = 14.sp)
    }
}
