/*
 * Root composable for the activity. It sets the theme from the system dark flag and the stored
 * dark_mode preference, ties RainBridge to the activity lifecycle, and chooses between AuthScreen
 * and HomeScreen with a remembered logged flag. Login saves account prefs and sets the flag;
 * logout clears account state and prefs, then resets it.
 */
package com.dalvanix.jialian

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle

internal class OnCreateContent(private val prefs: SharedPreferences, private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        // 主题：systemDark 每次重组实时读取（系统切换即时响应），mode 取持久化偏好
        Palette.isSystemDark = androidx.compose.foundation.isSystemInDarkTheme()
        Palette.mode = prefs.getInt("dark_mode", 0)
        // 跟随系统栏：亮/暗切换时同步状态栏/导航栏图标颜色
        val view = androidx.compose.ui.platform.LocalView.current
        // Keyed on Palette.dark, so it reruns only when that value changes.
        androidx.compose.runtime.LaunchedEffect(Palette.dark) { applyStatusBarStyle(view) }
        androidx.compose.material3.MaterialTheme(colorScheme = if (Palette.dark) rainDarkScheme() else rainColorScheme()) { AppSettings.Scaled {
            // Seeded once from whether Api.token is non-null; remember keeps it across
            // recompositions, and only the two callbacks below change it.
            val logged = androidx.compose.runtime.remember { mutableStateOf(Api.token != null) }
            // Activity 销毁时断开个人号信道
            androidx.compose.runtime.DisposableEffect(Unit) {
                val lifecycle = activity.lifecycle
                val obs = object : androidx.lifecycle.DefaultLifecycleObserver {
                    override fun onDestroy(owner: androidx.lifecycle.LifecycleOwner) { RainBridge.detach() }
                }
                lifecycle.addObserver(obs)
                onDispose { lifecycle.removeObserver(obs) }
            }
            // 前后台状态机：ON_START=前台，回前台补同步；ON_STOP=后台，让出长连接
            androidx.compose.runtime.DisposableEffect(Unit) {
                val lifecycle = activity.lifecycle
                val obs = androidx.lifecycle.LifecycleEventObserver { _, event ->
                    when (event) {
                        // Adding an observer replays events up to the current state, so an
                        // already-started activity calls resumeForeground at once.
                        Lifecycle.Event.ON_START -> RainBridge.resumeForeground()
                        Lifecycle.Event.ON_STOP -> RainBridge.pauseForBackground()
                        else -> Unit
                    }
                }
                lifecycle.addObserver(obs)
                ObserverDisposable(activity, obs)
            }
            if (!logged.value) {
                AuthScreen(Api.base) { base, name ->
                    prefs.edit().putString("base", base)
                        .putString("token", Api.token).putString("userId", Api.userId)
                        .putString("displayName", name).apply()
                    logged.value = true
                    // 登录成功后启动 App 级同步
                    try { KeepAlive.startSync(activity.applicationContext) } catch (_: Exception) {}
                }
            } else {
                HomeScreen {
                    // Only account keys are removed; base and dark_mode stay in prefs.
                    Api.logout(); RoomKind.clearAccountScoped(); Store.clearAll()
                    prefs.edit()
                        .remove("token").remove("userId").remove("displayName")
                        .remove("rooms_cache")          // 账号级缓存
                        .remove("moment_feed_cache")    // 账号级缓存
                        .apply()
                    logged.value = false
                }
            }
        } }
    }

}
