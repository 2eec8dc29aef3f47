/*
 * Builds two account-security screens in Compose: one lists the devices signed in to the account
 * and lets the user sign out any other device after re-entering the login password, and the other
 * deletes the account after a checkbox acknowledgement, the password and a final dialog. Each
 * screen keeps its state in remembered MutableState holders and hands those holders to action
 * objects. The functions at the end take the same kinds of holders, run the network call on
 * Dispatchers.IO and write results back. A loading, revoking or busy flag is set before each
 * request and cleared in finally, and that flag is what blocks repeat taps.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Device list screen; it is empty and shows "加载中…" until the first load finishes.
 */
@Composable
fun DeviceManagementScreen(onBack: () -> Unit) {
    HideBottomBar()
    BackHandler { onBack() }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each value is kept as a MutableState object so it can be passed by reference to the action
    // objects; the delegated name beside it only reads it during composition.
    val devicesS = remember { mutableStateOf<List<JSONObject>>(emptyList()) }; val devices by devicesS
    val myIdS = remember { mutableStateOf("") }; val myDeviceId by myIdS
    val loadingS = remember { mutableStateOf(true) }; val loading by loadingS
    val errorS = remember { mutableStateOf("") }; val error by errorS
    // Holds the device_id of the device being signed out, or "" when none is; a non-blank value
    // makes every "退出" tap a no-op.
    val revokingS = remember { mutableStateOf("") }; val revoking by revokingS
    // 踢人二次确认：点"退出"先弹确认并输入登录密码
    val confirmS = remember { mutableStateOf<JSONObject?>(null) }; var confirmKickTarget by confirmS
    val kickPwdS = remember { mutableStateOf("") }; val kickPassword by kickPwdS
    val kickErrS = remember { mutableStateOf("") }; val kickError by kickErrS
    // Rebuilt on every recomposition but always over the same remembered holders, so the refresh
    // tap and the first-load effect act on the same state.
    val load = LoadDevicesAction(scope, loadingS, errorS, myIdS, devicesS)

    // The Unit key runs this once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { load() }

    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar(title = "登录设备管理", onBack = onBack) {
            Text("刷新", Modifier.clickable { load() }.padding(horizontal = 16.dp, vertical = 10.dp), color = weChatGreen, fontSize = 14.sp)
        }
        Text("以下设备登录过你的 rain 账号。退出旧设备后，对方需要重新输入密码才能登录。", Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = textGray, fontSize = 12.sp)
        // Branch order sets priority: while loading, even an old list or error is hidden, and an
        // error hides any list kept from an earlier success.
        when {
            loading -> Text("加载中…", Modifier.padding(20.dp), color = textGray, fontSize = 14.sp)
            error.isNotBlank() -> Text(error, Modifier.padding(20.dp), color = dangerRed, fontSize = 14.sp)
            devices.isEmpty() -> Text("暂无设备记录", Modifier.padding(20.dp), color = textGray, fontSize = 14.sp)
            else -> Column(Modifier.fillMaxWidth().background(Palette.card)) {
                devices.forEachIndexed { idx, d ->
                    if (idx > 0) Divider(Modifier.padding(start = 16.dp), 0.5.dp, Palette.divider)
                    // Only the row whose device_id equals the id returned by whoami is marked as
                    // the current device.
                    val devId = d.optString("device_id"); val isMe = devId == myDeviceId
                    // opt returns JSONObject.NULL for an explicit JSON null, whose toString is
                    // "null", so it is checked apart from a missing key; both cases and a blank
                    // name fall back to "rain-android".
                    val name = d.opt("display_name").let { if (it == null || it == JSONObject.NULL || it.toString().isBlank()) "rain-android" else it.toString() }
                    // optLong gives 0 for a missing or non-numeric value, so any value of 0 or
                    // below shows as unknown time.
                    val lastSeen = d.optLong("last_seen_ts"); val lastStr = if (lastSeen > 0) shortTime(lastSeen) else "未知时间"
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(name, color = Palette.text, fontSize = 15.sp)
                                if (isMe) { Spacer(Modifier.width(8.dp)); Text("当前设备", Modifier.clip(RoundedCornerShape(4.dp)).background(Color(0x1407C160)).padding(horizontal = 5.dp, vertical = 2.dp), color = weChatGreen, fontSize = 11.sp) }
                            }
                            Spacer(Modifier.height(3.dp))
                            // Only the last 8 characters of the id are shown; a shorter id is
                            // shown whole.
                            Text("设备 ID：${devId.takeLast(8)} · $lastStr", color = textGray, fontSize = 12.sp)
                        }
                        // "当前设备"行不显示退出
                        if (!isMe) {
                            Text(if (revoking == devId) "退出中…" else "退出", Modifier.clickable {
                                // Ignores taps while any revoke is in flight, so only one device
                                // can be confirmed and signed out at a time.
                                if (revoking.isNotBlank()) return@clickable
                                confirmKickTarget = d
                            }.padding(8.dp), color = dangerRed, fontSize = 14.sp)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text("退出旧设备只影响那个设备的登录状态，不影响本机聊天记录。退出其它设备需要再输入一次登录密码。", Modifier.padding(horizontal = 16.dp), color = textGray, fontSize = 12.sp)
    }

    // The dialog is bound to the captured row d, so a list refresh does not change which device it
    // targets.
    confirmKickTarget?.let { d ->
        AlertDialog(onDismissRequest = ClearKickAction(revokingS, confirmS, kickPwdS, kickErrS),
            title = { Text("退出设备") },
            text = { Column {
                // Same name fallback as the row above, so the dialog names the device the same
                // way.
                val nm = d.opt("display_name").let { if (it == null || it == JSONObject.NULL || it.toString().isBlank()) "rain-android" else it.toString() }
                Text("确定让「$nm」退出登录吗？该设备下次使用需要重新输入密码。")
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(value = kickPassword, onValueChange = KickPasswordChangeHandler(kickPwdS, kickErrS), modifier = Modifier.fillMaxWidth(), label = { Text("输入登录密码") }, singleLine = true)
                if (kickError.isNotBlank()) { Spacer(Modifier.height(6.dp)); Text(kickError, color = dangerRed, fontSize = 12.sp) }
            } },
            confirmButton = { TextButton(onClick = RevokeDeviceAction(d, kickPwdS, kickErrS, scope, myIdS, revokingS, ctx, devicesS, confirmS)) { with(RevokeButtonLabel(revokingS)) { Content() } } },
            dismissButton = { TextButton(onClick = ClearKickAction(revokingS, confirmS, kickPwdS, kickErrS)) { Text("取消") } })
    }
}

/**
 * 注销账号页：风险告知 + 登录密码确认 + 最后确认弹窗。
 */
@Composable
fun DeleteAccountScreen(
    myId: String,
    onBack: () -> Unit,
    onDeleted: () -> Unit,
) {
    // Delete screen; nothing is sent until the final dialog is confirmed.
    HideBottomBar()
    BackHandler { onBack() }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val pwdS = remember { mutableStateOf("") }; var pwd by pwdS
    // The acknowledgement is the only value not passed to an action object, so a plain delegated
    // var is enough.
    var ack by remember { mutableStateOf(false) }
    val confirmS = remember { mutableStateOf(false) }; var confirm by confirmS
    val busyS = remember { mutableStateOf(false) }; val busy by busyS
    val errS = remember { mutableStateOf("") }; val err by errS

    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar(title = "注销账号", onBack = onBack)
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            Column(Modifier.fillMaxWidth().background(Palette.card).padding(16.dp)) {
                Text("注销账号后会发生什么", color = Palette.text, fontSize = 16.sp)
                Spacer(Modifier.height(8.dp))
                listOf(
                    "账号将无法登录，且不能恢复；",
                    "好友关系、朋友圈、群成员身份会被清理；",
                    "家人聊天里你的历史消息会显示为「已注销用户」；",
                    "本机收藏/草稿/聊天记录会随退出登录清空。",
                ).forEach { t ->
                    Text("· $t", color = Palette.sub, fontSize = 13.sp, lineHeight = 20.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
            Column(Modifier.fillMaxWidth().background(Palette.card).padding(16.dp)) {
                Text("请输入登录密码确认", color = Palette.text, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = pwd, onValueChange = { pwd = it }, modifier = Modifier.fillMaxWidth(), label = { Text("登录密码") }, singleLine = true)
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth().clickable { ack = !ack }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (ack) "☑" else "☐", color = if (ack) weChatGreen else textGray, fontSize = 18.sp)
                    Spacer(Modifier.width(8.dp))
                    Text("我已阅读并同意上述注销后果", color = Palette.sub, fontSize = 13.sp)
                }
            }
            if (err.isNotBlank()) Text(err, Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = dangerRed, fontSize = 14.sp)
            Spacer(Modifier.height(18.dp))
            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(46.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (ack && pwd.isNotBlank() && !busy) dangerRed else Color(0xFFE0E0E0))
                .clickable {
                    // Checks run in order, so with both unchecked and no password the toast asks
                    // for the acknowledgement first.
                    if (ack && pwd.isNotBlank() && !busy) confirm = true
                    else if (!ack) RainToast.error(ctx, "请先阅读并同意注销后果")
                    else RainToast.error(ctx, "请输入登录密码")
                },
                contentAlignment = Alignment.Center) {
                Text(if (busy) "正在注销…" else "注销账号", color = Color.White, fontSize = 16.sp)
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // The last step before the request; cancelling only closes the dialog and keeps the password
    // and acknowledgement.
    if (confirm) {
        AlertDialog(onDismissRequest = DeleteAccountDismissAction(busyS, confirmS),
            title = { Text("最后确认") },
            text = { Text("确定要注销账号吗？此操作不可逆。") },
            confirmButton = { TextButton(onClick = DeleteAccountConfirmAction(scope, busyS, pwdS, errS, ctx, onDeleted, myId, confirmS)) { with(DeleteAccountButtonLabel(busyS)) { Content() } } },
            dismissButton = { TextButton(onClick = DeleteAccountDismissAction(busyS, confirmS)) { Text("取消") } })
    }
}

/**
 * Loads this device's id and then the device list one after the other; if whoami fails, the list
 * is not requested and only the error is set.
 */
internal fun loadDevices(scope: CoroutineScope, loadingS: MutableState<Boolean>, err: MutableState<String>, currentId: MutableState<String>, devicesS: MutableState<List<JSONObject>>) {
var loading by loadingS; var error by err; var myDeviceId by currentId; var devices by devicesS
    scope.launch {
        // Clears the previous error before the request so the when branch shows loading and not
        // the old error.
        loading = true; error = ""
        try {
            myDeviceId = withContext(Dispatchers.IO) { Api.whoami() }.optString("device_id")
            val resp = withContext(Dispatchers.IO) { Api.getDevices() }
            val arr = resp.optJSONArray("devices")
            val list = mutableListOf<JSONObject>()
            // A response without a "devices" array gives an empty list, which shows "暂无设备记录".
            if (arr != null) for (i in 0 until arr.length()) list.add(arr.getJSONObject(i))
            // 自己的设备排最前；其余按最近活跃时间降序
            list.sortWith(DeviceLastSeenComparator(DeviceCurrentFirstComparator(currentId)))
            // Assigned only on success; after a failure the older list stays in state but the
            // error branch hides it.
            devices = list
        } catch (e: Exception) {
            // Falls back to a generic network message when the exception has no message.
            error = "加载失败：${e.message ?: "网络错误"}"
        } finally { loading = false }
    }
}

// 确认后执行撤销（需输入登录密码）
internal fun revokeDevice(scope: CoroutineScope, currentId: MutableState<String>, revokingS: MutableState<String>, ctx: Context, kickErr: MutableState<String>, devicesS: MutableState<List<JSONObject>>, confirmKick: MutableState<JSONObject?>, kickPwd: MutableState<String>, device: JSONObject, password: String) {
// Delegates over the passed holders, so reads and writes here reach the screen's own state.
val myDeviceId by currentId; var revoking by revokingS; var kickError by kickErr; var devices by devicesS; var confirmKickTarget by confirmKick; var kickPassword by kickPwd
    val devId = device.optString("device_id")
    // Returns without a request for a device with no id, for this device itself, or while another
    // revoke is running.
    if (devId.isBlank() || devId == myDeviceId || revoking.isNotBlank()) return
    scope.launch {
        // Set before the request so the button reads "退出中…" and further taps are ignored until
        // finally clears it.
        revoking = devId; kickError = ""
        try {
            // userId 形如 @localpart:server，接口只要 localpart
            val localpart = Api.userId?.substringBefore(":")?.removePrefix("@") ?: ""
            val body = JSONObject().put("id", localpart).put("deviceId", devId).put("password", password)
            withContext(Dispatchers.IO) { Api.revokeDevice(body) }
            // On success the device is removed from the local list instead of reloading it from
            // the server.
            devices = devices.filter { it.optString("device_id") != devId }
            RainToast.success(ctx, "已退出该设备")
            // The dialog closes and the password is cleared only on success; on failure the dialog
            // stays open showing the error.
            confirmKickTarget = null; kickPassword = ""
        } catch (e: Exception) {
            // Uses the server's message when it has one, otherwise a hint to check the password.
            kickError = e.message?.takeIf { it.isNotBlank() } ?: "退出失败，请检查密码后重试"
        } finally { revoking = "" }
    }
}

/**
 * Sends the delete request with the typed password; the dialog closes and onDeleted runs only when
 * the reply has no error field.
 */
internal fun doDeleteAccount(scope: CoroutineScope, busyS: MutableState<Boolean>, pwdS: MutableState<String>, errS: MutableState<String>, ctx: Context, onDeleted: () -> Unit, myId: String, confirmS: MutableState<Boolean>) {
var busy by busyS; val pwd by pwdS; var err by errS; var confirm by confirmS
    // A blank password or an active request returns before anything is launched.
    if (busy || pwd.isBlank()) return
    // Set before launch, not inside the coroutine, so a second tap that lands before the coroutine
    // starts is already refused.
    busy = true; err = ""
    scope.launch {
        try {
            val r = withContext(Dispatchers.IO) { Api.deleteAccount(myId, pwd) }
            // A reply with a non-blank "error" field counts as failure without an exception, and
            // the dialog stays open.
            if (r.optString("error").isNotBlank()) {
                err = r.optString("error")
            } else {
                // Closes the dialog before onDeleted hands control back to the caller.
                confirm = false
                RainToast.success(ctx, "账号已注销")
                onDeleted()
            }
        } catch (e: Exception) {
            // Uses the exception message when non-blank, otherwise a generic retry message.
            err = e.message?.takeIf { it.isNotBlank() } ?: "注销失败，请稍后重试"
        } finally { busy = false }
    }
}
