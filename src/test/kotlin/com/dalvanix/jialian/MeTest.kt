/*
 * Exercises the "me" tab end to end: the profile, settings, privacy, account security, feedback,
 * in-app update and chat backup, each checked against the test server's data. Every test logs amy
 * in through me, which writes the session into the "rain" preferences and then recreates the
 * activity, so the app starts already signed in. The server's shared state d is read under d.lock.
 * Results the app would get from other activities are delivered through Robolectric's shadow
 * activity. Class-wide native graphics mode draws real pixels, which the chat-background check
 * needs.
 */
package com.dalvanix.jialian

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dalvanix.jialian.server.StubServer
import com.dalvanix.jialian.server.sha256
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** Jobs K1-K7 from the "me" tab against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class MeTest {
    // effects on the main thread as in the app (the rule would resume them on whichever thread finished IO)
    @get:Rule val rule = createAndroidComposeRule(MainActivity::class.java, Dispatchers.Main)
    /**
     * Started when the test instance is built and stopped in stop().
     */
    private val server = StubServer().start()
    /**
     * The server's shared state; code that reads it across threads locks d.lock.
     */
    private val d = server.data
    /**
     * A getter, so each use reads through the current activity, including after
     * scenario.recreate().
     */
    private val prefs get() = rule.activity.getSharedPreferences("rain", Context.MODE_PRIVATE)

    @After fun stop() { server.stop(); forgetFileProviderRoots() }

    /**
     * Scrolls to the node when it can; a node outside any scrollable container throws
     * AssertionError, which is ignored before the click.
     */
    private fun click(t: String) = rule.onNode(hasText(t) and hasClickAction()).run { try { performScrollTo() } catch (_: AssertionError) {}; performClick() }
    /**
     * Finds the editable field whose text matches the label, and replaces all of its text.
     */
    private fun type(label: String, text: String) = rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)
    /**
     * Valid only while exactly one editable field is on screen.
     */
    private fun field(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)
    /** waits while letting the main looper's clock run, so effects resumed on the main thread come round */
    private fun until(c: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); c() }
    /**
     * Substring match, so a prompt can be found inside a longer line.
     */
    private fun waitFor(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Runs on the activity's thread through the scenario, the same path as a system back press.
     */
    private fun back() = rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    /**
     * Takes the activity the app last started for a result and gives it RESULT_OK with the given
     * uri, as a picker would.
     */
    private fun answer(data: Uri) = shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(data)) }
    /**
     * Makes amy on the server, then logs her in as device 测试机; later tests expect that name in the
     * device list.
     */
    private fun me(vararg path: String) {
        Peer(server.url, "amy")
        val token = http(server.url, "POST", "/_matrix/client/v3/login", JSONObject().put("identifier", JSONObject().put("user", "amy")).put("password", "secret1")
            .put("initial_device_display_name", "测试机")).getString("access_token")
        // commit() writes synchronously, so the recreated activity reads the new session.
        prefs.edit().putString("base", server.url).putString("token", token).putString("userId", "@amy:localhost").commit()
        rule.activityRule.scenario.recreate()
        // Each path entry is clicked in order, starting from the 我 tab.
        click("我"); path.forEach { click(it) }
    }
    /**
     * Copied by turning the profile into a string and parsing it under the lock, so later reads
     * don't touch server state while it changes; a missing profile gives {}.
     */
    private fun profile() = synchronized(d.lock) { JSONObject(d.profiles["amy"]?.toString() ?: "{}") }
    /**
     * 3 shl 19 = 1,572,864 bytes, filled with the repeating values (i·31) mod 251.
     */
    private val apk = ByteArray(3 shl 19) { (it * 31 % 251).toByte() }
    /**
     * Publishes release 2 ("1.2") with the apk Base64-encoded, so the app's installed version
     * counts as older.
     */
    private fun publish(notes: String) = http(server.url, "POST", "/update/publish", JSONObject().put("versionCode", 2).put("versionName", "1.2")
        .put("notes", notes).put("apk", java.util.Base64.getEncoder().encodeToString(apk)))

    @Test fun k1EditsProfileAndUploadsCroppedAvatar() {
        // The new nickname lands as the account's displayName; the other fields land in the
        // profile JSON.
        me("rain 号：amy", "昵称"); field("阿美"); click("保存"); until { d.accounts["amy"]!!.displayName == "阿美" }
        click("状态"); click("😊"); field("开会中"); click("保存"); until { profile().optString("statusText") == "开会中" }
        click("性别"); click("女"); until { profile().optString("gender") == "f" }
        click("rain 号"); field("amy2024"); click("保存"); until { profile().optString("rain_id") == "amy2024" }
        val img = File(rule.activity.cacheDir, "pick.png")
        // A 400×300 PNG in the cache becomes the file the picker returns.
        img.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("头像"); answer(Uri.fromFile(img)); click("完成")
        until { profile().optString("avatar").startsWith("mxc://") }
        assertEquals(1, server.media.items.size)
        // The avatar is rendered with the nickname as its content description.
        until { rule.onAllNodes(hasContentDescription("阿美")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun k2AppliesSettings() {
        me("设置")
        // 大 maps to a font scale of 1.15.
        click("字体大小"); click("大"); until { AppSettings.fontScale.value == 1.15f }
        // 深色 is stored as dark_mode 1; 0 is the default when no value is set.
        click("深色模式"); click("深色"); assertEquals(1, prefs.getInt("dark_mode", 0))
        val cached = File(rule.activity.cacheDir, "imgcache/a.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        // Clearing the cache must delete files under imgcache.
        click("清理缓存"); assertEquals(false, cached.exists())
        // An 8×8 solid red PNG, which the picked background gives as its content.
        val red = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(Uri.parse("content://media/bg/1")) { red.inputStream() }
        click("选择聊天背景"); answer(Uri.parse("content://media/bg/1")); assertEquals("content://media/bg/1", prefs.getString("chatbg", null))
        // The first toggle on the settings page is the call vibration switch, which defaults to
        // true.
        rule.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick(); assertEquals(false, prefs.getBoolean("call_vibrate", true))
        click("复制下载链接")
        // The copied link is the server URL followed by /dl/.
        assertEquals("${server.url}/dl/", rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        click("网络诊断"); waitFor("服务器：")
        // ensureChannels must pick up the sound uri saved in the preferences for the rain_msg
        // channel.
        prefs.edit().putString("sound_notify", "content://media/s/1").apply(); Notify.ensureChannels(rule.activity)
        assertEquals(Uri.parse("content://media/s/1"), rule.activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("rain_msg").sound)
        // a chat paints the picked background
        val tok = prefs.getString("token", null); val rid = http(server.url, "POST", "/_matrix/client/v3/createRoom", JSONObject(), tok).getString("room_id")
        http(server.url, "PUT", "/_matrix/client/v3/rooms/$rid/send/m.room.message/1", JSONObject().put("msgtype", "m.text").put("body", "看背景"), tok)
        // Recreates the activity so the chat list loads the new room, then opens it by its
        // message.
        rule.activityRule.scenario.recreate(); waitFor("看背景"); click("看背景")
        // Draws the whole window and requires its centre pixel to be pure red, so the chosen
        // background shows through the middle of the chat.
        until { rule.activity.window.decorView.let { v -> Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }.getPixel(v.width / 2, v.height / 2) == Color.RED } }
    }

    @Test fun k3SavesPrivacyAndListsPermissions() {
        me("隐私", "添加方式")
        // The first toggle on the add-method page controls findId; an unset value counts as true.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        until { synchronized(d.lock) { d.privacy["amy"]?.optBoolean("findId", true) == false } }
        back(); click("授权管理"); click("系统权限管理"); waitFor("麦克风")
        // The permission request the app just made, read back from the shadow activity.
        click("麦克风"); val req = shadowOf(rule.activity).lastRequestedPermission
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric doesn't answer permission requests, so the grant is followed by a manual
        // call to onRequestPermissionsResult with the same request code.
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        until { rule.onAllNodes(hasText("麦克风") and hasText("已开启")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun k4ChangesPasswordAndSecurityQuestion() {
        me("账号与安全", "修改密码")
        // A wrong current password must fail with a toast that starts with 修改失败.
        type("当前密码", "bad1234"); type("新密码", "newpass1"); click("确定"); until { ShadowToast.getTextOfLatestToast()?.startsWith("修改失败") == true }
        // Only the current password is typed again; the new-password field still holds newpass1.
        type("当前密码", "secret1"); click("确定"); until { d.accounts["amy"]!!.password == "newpass1" }
        click("密保问题"); type("登录密码", "newpass1"); type("问题", "宠物"); type("答案", "咪咪"); click("保存")
        until { d.accounts["amy"]!!.answer == "咪咪" }
    }

    @Test fun k4RevokesDeviceAndDeletesAccountWithPassword() {
        // The list shows the current device, the 测试机 login made by me, and rain-android.
        me("账号与安全", "登录设备管理"); waitFor("当前设备"); waitFor("测试机"); waitFor("rain-android")
        // Every device has a time, so the 未知时间 fallback never appears.
        assertTrue(rule.onAllNodesWithText("未知时间", substring = true).fetchSemanticsNodes().isEmpty())
        click("退出"); type("输入登录密码", "bad1234"); click("退出设备"); waitFor("登录密码错误")
        // After the correct password, one device is revoked and one remains.
        type("输入登录密码", "secret1"); click("退出设备"); until { d.accounts["amy"]!!.devices.size == 1 }
        back(); click("注销账号"); type("登录密码", "bad1234"); click("我已阅读并同意上述注销后果"); click("注销账号"); click("确认注销")
        // A wrong password leaves the account in place.
        waitFor("登录密码错误"); assertEquals(true, "amy" in d.accounts)
        // Once the account is deleted the app returns to the login screen, which asks for a server
        // address.
        type("登录密码", "secret1"); click("确认注销"); until { "amy" !in d.accounts }; waitFor("服务器地址")
    }

    @Test fun k5SendsFeedbackAndResendsQueue() {
        // Queues one unsent feedback entry before login, so the feedback page must show it and
        // send it again.
        rule.activity.getSharedPreferences("rain", Context.MODE_PRIVATE).edit()
            .putString("feedback_queue", JSONArray().put(JSONObject().put("kind", "问题").put("text", "离线反馈")).toString()).commit()
        me("设置", "意见反馈"); waitFor("离线反馈")
        // the activity was made twice; the outbox's and the feedback queue's network callbacks stand once each
        assertEquals(2, shadowOf(rule.activity.applicationContext.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size)
        field("很好用"); click("提交"); waitFor("已提交，谢谢反馈！")
        // Two feedback items on the server, the queued one and the new one, and an empty queue
        // stored as "[]".
        assertEquals(2, d.feedback.size); assertEquals("[]", prefs.getString("feedback_queue", null))
    }

    @Test fun k6DownloadsVerifiedUpdateAndInstalls() {
        // Lets the app start the package installer without asking for the permission.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        // Before anything is published the check must say the app is up to date.
        me("设置", "检查更新"); until { ShadowToast.getTextOfLatestToast()?.startsWith("已是最新版本") == true }
        publish("通话更清晰"); click("检查更新"); waitFor("发现新版本 v1.2"); waitFor("通话更清晰"); click("立即更新")
        // Waits for the install intent, recognised by the apk MIME type.
        until { shadowOf(rule.activity.application).peekNextStartedActivity()?.type == "application/vnd.android.package-archive" }
        // The saved file must hash the same as the published bytes.
        assertEquals(sha256(apk), sha256(File(rule.activity.cacheDir, "updates/rain.apk").readBytes()))
    }

    @Test fun k6RejectsHashMismatchAndSkipsVersion() {
        // Raises the first byte by one after publishing, so the download no longer matches the
        // published checksum.
        publish("修复若干问题"); synchronized(d.lock) { d.apk = d.apk.copyOf().also { it[0]++ } } // the served apk no longer matches its sha256
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        me(); waitFor("发现新版本"); click("立即更新"); until { RainToast.current?.text == "下载失败，请检查网络后重试" }
        // A download that fails the check must not be kept on disk.
        assertEquals(false, File(rule.activity.cacheDir, "updates/rain.apk").exists())
        // Skipping stores the release's versionCode, 2.
        click("跳过此版本"); assertEquals(2, prefs.getInt("skip_version", 0))
        // With version 2 skipped, offeredUpdate returns null.
        assertNull(runBlocking { offeredUpdate(rule.activity) })
    }

    @Test fun k6RefusesUpdateWithoutChecksum() {
        // With the checksum removed from the release, the download must be refused in the same way
        // as a mismatch.
        publish("修复若干问题"); synchronized(d.lock) { d.release!!.remove("sha256") }
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        me(); waitFor("发现新版本"); click("立即更新"); until { RainToast.current?.text == "下载失败，请检查网络后重试" }
        assertEquals(false, File(rule.activity.cacheDir, "updates/rain.apk").exists())
    }

    @Test fun k7ExportsThenImportsOnlyWithItsPassword() {
        me("聊天记录迁移")
        // Seeds one stored message for the export.
        Store.clearAll(); Store.save("!r:localhost", listOf(ChatMsg("\$e1", "@bob:localhost", "你好", 1000L, false)))
        val f = File(rule.activity.cacheDir, "b.rainchat")
        type("备份密码（至少 6 位）", "right-pass"); click("导出到文件"); answer(Uri.fromFile(f)); waitFor("已导出 1 条消息")
        Store.clearAll()
        // The wrong password must fail to import; the store stays empty after clearAll.
        type("备份密码（至少 6 位）", "wrong-pass"); click("从备份文件导入"); answer(Uri.fromFile(f)); waitFor("导入失败：密码错误或文件损坏")
        type("备份密码（至少 6 位）", "right-pass"); click("从备份文件导入"); answer(Uri.fromFile(f)); waitFor("已导入 1 条消息")
        // The one imported message must come back with its text.
        assertEquals("你好", Store.messages("!r:localhost", 10).single().text)
    }
}
