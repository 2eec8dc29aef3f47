package com.dalvanix.jialian

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

/** 启动页：恢复登录态，备好本地消息库与发件箱，显示 OnCreateContent（未登录=登录页，已登录=首页）。 */
class MainActivity : ComponentActivity() {
    companion object {
        /** 前台可见（onStart..onStop），后台同步据此决定是否弹通知 */
        @Volatile var appVisible = false
        /** 群通话来电自动接听 */
        @Volatile var autoAcceptGroupCall = false

        /** 本机自检的两条连接之间直接递交候选：from 的候选加给 to */
        fun sendIceCandidate(from: PeerConnection?, to: PeerConnection?, candidate: IceCandidate) { to?.addIceCandidate(candidate) }

        /** 后台请求（text 为其说明）的答复回到主线程：服务器答 error 时提示，否则无事 */
        fun handleResult(activity: MainActivity, text: String, payload: JSONObject, index: Int, response: JSONObject) {
            response.optString("error").ifBlank { null }?.let { RainToast.error(activity, "$text：$it") }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("rain", Context.MODE_PRIVATE)
        Api.appCtx = applicationContext
        prefs.getString("base", null)?.let { Api.base = it }
        Api.token = prefs.getString("token", null)
        Api.userId = prefs.getString("userId", null)
        Api.displayName = prefs.getString("displayName", null)
        // 本地消息库与发件箱：启动先补发一次，之后每 15 秒与网络恢复时再发
        Store.init(this)
        // 短视频后台上传用的 WorkManager（设备上 androidx.startup 已先初始化）
        if (!androidx.work.WorkManager.isInitialized()) androidx.work.WorkManager.initialize(applicationContext, androidx.work.Configuration.Builder().build())
        lifecycleScope.launch { pumpOutboxFromActivity(this@MainActivity) }
        startOutboxLoop(lifecycleScope, this)
        CallFloat.start(this)
        resendFeedbackWhenOnline(applicationContext)
        setContent { DisposableEffect(Unit, NetworkCallbackEffect(this)); OnCreateContent(prefs, this)() }
    }

    override fun onStart() { super.onStart(); appVisible = true }

    override fun onStop() { appVisible = false; super.onStop() }
}
