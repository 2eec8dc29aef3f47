/*
 * Shows the privacy settings as one composable that switches between a main menu and three
 * sub-pages by a string state held in remember. Six switch values live in remembered state, and a
 * one-shot effect fills them from the server, or from SharedPreferences when the call throws. Each
 * toggle updates state at once, writes the local cache, then posts only the changed field to the
 * server in the background. The auth sub-page hands off to onOpenPermissions, and back presses
 * inside a sub-page return to the main menu.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Callers here run both calls on Dispatchers.IO. savePrivacy sends a one-field body such as
 * {"findQr":false}, so each switch is saved alone without resending the others.
 */
fun fetchPrivacy(): JSONObject = Api.call("POST", "/profile/privacy/get", "{}")

    /** 改一个开关并提交到服务器；返回服务器的响应 */
    fun savePrivacy(field: String, value: Boolean): JSONObject =
        Api.call("POST", "/profile/privacy/set", JSONObject().put(field, value).toString())

// 隐私总页 + 三个子页
@Composable
fun PrivacyScreen(onBack: () -> Unit, onOpenPermissions: () -> Unit) {
    HideBottomBar()
    // This handler leaves the whole screen. Each sub-page registers its own BackHandler later in
    // composition, and the most recently added enabled back callback is dispatched first, so back
    // there only returns to main.
    BackHandler { onBack() }
    // Any value not matched by the when below, "main" included, renders the main menu.
    var page by remember { mutableStateOf("main") } // main / friend / add / auth
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The same keys act as the write-through cache in save and as the fallback in the effect
    // below.
    val prefs = remember { ctx.getSharedPreferences("rain", Context.MODE_PRIVATE) }

    // 隐私偏好：服务器优先，拿不到用本地缓存兜底（断网不崩）
    var needVerify by remember { mutableStateOf(true) }
    var findId by remember { mutableStateOf(true) }
    var findPhone by remember { mutableStateOf(true) }
    var findGroup by remember { mutableStateOf(true) }
    var findQr by remember { mutableStateOf(true) }
    var findCard by remember { mutableStateOf(true) }
    // Keyed on Unit, so it runs once each time the screen enters composition, not on
    // recomposition. Only a thrown exception falls back to the cache. A response carrying an
    // "error" key leaves every switch at its default true, and a field missing from a good
    // response also reads as true.
    LaunchedEffect(Unit) {
        try {
            val r = withContext(Dispatchers.IO) { fetchPrivacy() }
            if (!r.has("error")) {
                needVerify = r.optBoolean("needVerify", true)
                findId = r.optBoolean("findId", true)
                findPhone = r.optBoolean("findPhone", true)
                findGroup = r.optBoolean("findGroup", true)
                findQr = r.optBoolean("findQr", true)
                findCard = r.optBoolean("findCard", true)
            }
        } catch (e: Exception) {
            // Cache keys differ from server field names (privacy_need_verify vs needVerify), so
            // save is handed both and writes the value under each.
            needVerify = prefs.getBoolean("privacy_need_verify", true)
            findId = prefs.getBoolean("privacy_find_id", true)
            findPhone = prefs.getBoolean("privacy_find_phone", true)
            findGroup = prefs.getBoolean("privacy_find_group", true)
            findQr = prefs.getBoolean("privacy_find_qr", true)
            findCard = prefs.getBoolean("privacy_find_card", true)
        }
    }

    // 写一个开关：先落本地，再异步上报服务器；上报失败时提示
    fun save(field: String, value: Boolean, key: String) {
        // apply() updates the in-memory prefs at once and writes to disk asynchronously, so the
        // cache holds the new value even if the upload below never finishes.
        prefs.edit().putBoolean(key, value).apply()
        // scope comes from rememberCoroutineScope, so a pending upload is cancelled when
        // PrivacyScreen leaves composition. By then the local value has already been written.
        scope.launch {
            try {
                withContext(Dispatchers.IO) { savePrivacy(field, value) }
            } catch (e: Exception) {
                // Only an exception reaches here. The returned JSONObject is not inspected and the
                // switch state is not rolled back, so the UI keeps showing the new value.
                RainToast.error(ctx, "保存失败，请检查网络")
            }
        }
    }

    when (page) {
        "friend" -> {
            BackHandler { page = "main" }
            Column(modifier = Modifier.fillMaxSize().background(Palette.bg)) {
                TopBar("朋友权限") { page = "main" }
                // State is set before save, so the switch flips at once whatever the server
                // replies. Every row on the add page follows the same pattern.
                PrivacySwitchRow("加我为朋友时需要验证", "关闭后，对方通过搜索/扫码添加你会直接成为好友", needVerify) { v -> needVerify = v; save("needVerify", v, "privacy_need_verify") }
                Spacer(Modifier.height(10.dp))
                Column(modifier = Modifier.fillMaxWidth().background(Palette.card).padding(16.dp)) {
                    Text("按好友设置", color = Palette.text, fontSize = 15.sp)
                    Spacer(Modifier.height(5.dp))
                    Text("在好友资料页 → 朋友权限，可单独设置「仅聊天 / 不让他看 / 不看他」。", color = textGray, fontSize = 12.sp, lineHeight = 18.sp)
                }
            }
        }
        "add" -> {
            BackHandler { page = "main" }
            Column(modifier = Modifier.fillMaxSize().background(Palette.bg)) {
                TopBar("添加方式") { page = "main" }
                // Each row pairs a server field with its cache key. Both must name the same
                // setting, or the value would be saved under one and reloaded from the other.
                PrivacySwitchRow("通过 rain 号搜索到我", "家人可以通过 rain 号找到你", findId) { v -> findId = v; save("findId", v, "privacy_find_id") }
                PrivacySwitchRow("通过手机号搜索到我", "家人可以通过手机号找到你", findPhone) { v -> findPhone = v; save("findPhone", v, "privacy_find_phone") }
                PrivacySwitchRow("通过群聊添加我", "同在群里的家人可以加你", findGroup) { v -> findGroup = v; save("findGroup", v, "privacy_find_group") }
                PrivacySwitchRow("通过二维码添加我", "扫你的二维码可以加你", findQr) { v -> findQr = v; save("findQr", v, "privacy_find_qr") }
                PrivacySwitchRow("通过名片添加我", "别人转发你的名片后可以加你", findCard) { v -> findCard = v; save("findCard", v, "privacy_find_card") }
                Text("「rain 号 / 手机号」关闭后，别人搜索你时会显示“用户不存在”。", modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = textGray, fontSize = 12.sp)
            }
        }
        "auth" -> {
            BackHandler { page = "main" }
            Column(modifier = Modifier.fillMaxSize().background(Palette.bg)) {
                TopBar("授权管理") { page = "main" }
                Column(modifier = Modifier.fillMaxWidth().background(Palette.card)) {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        Text("已授权应用", color = Palette.text, fontSize = 15.sp)
                        Spacer(Modifier.height(6.dp))
                        Text("暂无授权应用", color = textGray, fontSize = 14.sp)
                        Spacer(Modifier.height(4.dp))
                        Text("rain 不接入第三方登录或应用授权，不会向第三方共享你的账号、通讯录和聊天内容。", color = textGray, fontSize = 12.sp, lineHeight = 18.sp)
                    }
                    Divider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Palette.divider)
                    // clickable comes before padding, so the whole padded row, not just the text,
                    // is the touch target.
                    Row(modifier = Modifier.fillMaxWidth().clickable { onOpenPermissions() }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("系统权限管理", color = Palette.text, fontSize = 15.sp)
                        Spacer(Modifier.weight(1f))
                        Text("›", color = Color(0xFFCCCCCC), fontSize = 17.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text("位置由高德地图 SDK 提供，仅用于附近的人/共享位置；不上传通讯录。", modifier = Modifier.padding(horizontal = 16.dp), color = textGray, fontSize = 12.sp)
            }
        }
        else -> Column(modifier = Modifier.fillMaxSize().background(Palette.bg)) {
            // Only the main page's top bar calls onBack. The sub-pages' bars just reset page to
            // "main".
            TopBar("隐私", onBack)
            Column(modifier = Modifier.fillMaxWidth().background(Palette.card)) {
                MenuRow("朋友权限") { page = "friend" }
                Divider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Palette.divider)
                MenuRow("添加方式") { page = "add" }
                Divider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Palette.divider)
                MenuRow("授权管理") { page = "auth" }
            }
            Spacer(Modifier.height(10.dp))
            Text("隐私设置只影响别人如何找到你、加你；聊天内容仍只在本机和家庭服务器。", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = textGray, fontSize = 12.sp)
        }
    }
}

/**
 * Stateless: the switch shows checked as given and reports taps through onChange, so the caller
 * must update its own state for the toggle to move.
 */
@Composable private fun PrivacySwitchRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().background(Palette.card).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Palette.text, fontSize = 15.sp)
            Spacer(Modifier.height(3.dp))
            Text(subtitle, color = textGray, fontSize = 12.sp, lineHeight = 17.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
