/*
 * Keeps a system overlay bubble in step with call state: start launches a background loop that
 * posts sync to the main looper every 500 ms. sync reads flags on Call, MainActivity and
 * CallActivity to decide whether the bubble should exist, building it through show or removing it
 * through hide. show creates the view once and stores it in root, label and params. Its touch
 * listener either drags the bubble or sends taps to openCall and long presses to Call.hangup.
 */
package com.dalvanix.jialian

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs

/**
 * 通话最小化后的全局浮窗：
 * 点一下 = 恢复通话页；长按 = 挂断；可拖动。
 * 仅在【通话最小化 + App 不在前台 + 通话页不可见】时显示。
 */
object CallFloat {
    private val main = Handler(Looper.getMainLooper())
    private var wm: WindowManager? = null
    private var root: LinearLayout? = null
    private var label: TextView? = null
    private var params: WindowManager.LayoutParams? = null
    private var started = false
    private var appCtx: Context? = null

    fun start(ctx: Context) {
        // started is never reset, so only one polling thread is created per process, and later
        // calls are ignored even if they pass a different context.
        if (started) return
        started = true
        // The application context is kept so this singleton does not hold on to an Activity.
        appCtx = ctx.applicationContext
        Thread {
            while (true) {
                // Posting runs view and WindowManager work on the main thread, and swallowing
                // exceptions keeps one failing tick from ending the loop.
                main.post { try { sync() } catch (_: Exception) {} }
                // The loop has no other exit; it stops only when this thread is interrupted.
                try { Thread.sleep(500) } catch (_: InterruptedException) { return@Thread }
            }
        }.start()
    }

    fun canOverlay(ctx: Context): Boolean =
        Settings.canDrawOverlays(ctx)

    /**
     * Converts dp to pixels by truncating, e.g. 10 dp at density 2.75 gives 27 px.
     */
    private fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    private fun sync() {
        val ctx = appCtx ?: return
        // Any non-zero state counts as being in a call.
        val inCall = Call.state.value != 0
        val show = inCall && Call.minimized.value && !MainActivity.appVisible && !CallActivity.visible
        if (!show) { hide(); return }
        // Overlay permission is checked again on every tick, so revoking it while the bubble is
        // showing removes the bubble.
        if (!canOverlay(ctx)) { hide(); return }
        // The view is built once and then reused, so the icon chosen in show is not updated
        // afterwards; only the label text is.
        if (root == null) show(ctx)
        val vid = Call.isVideo.value
        // The label is recomputed on every tick: states 1 and 2 get waiting texts, and every other
        // non-zero state gets the in-call text.
        label?.text = when (Call.state.value) {
            1 -> "等待接听"
            2 -> if (vid) "邀请你视频通话" else "邀请你通话"
            else -> if (vid) "视频通话中" else "通话中"
        }
    }

    private fun show(ctx: Context) {
        try {
            val m = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm = m
            val r = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(ctx, 10), dp(ctx, 10), dp(ctx, 10), dp(ctx, 10))
                background = GradientDrawable().apply {
                    cornerRadius = dp(ctx, 16).toFloat()
                    setColor(0xFFFFFFFF.toInt())
                }
                elevation = dp(ctx, 6).toFloat()
                minimumWidth = dp(ctx, 76)
            }
            // 图标：视频 / 语音
            r.addView(ImageView(ctx).apply {
                setImageResource(if (Call.isVideo.value) android.R.drawable.ic_menu_camera else android.R.drawable.sym_action_call)
                setColorFilter(Color.parseColor("#07C160"))
                layoutParams = LinearLayout.LayoutParams(dp(ctx, 26), dp(ctx, 26))
            })
            val tv = TextView(ctx).apply {
                textSize = 11f
                setTextColor(Color.parseColor("#666666"))
                gravity = Gravity.CENTER
                text = "通话中"
                maxLines = 1
                isSingleLine = true
            }
            r.addView(tv)
            label = tv

            // TYPE_APPLICATION_OVERLAY depends on the permission checked in sync, and
            // FLAG_NOT_FOCUSABLE keeps key input with the window behind.
            val base = WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT)
            // With TOP|START gravity, x and y are offsets from the top-left corner, which the drag
            // math relies on.
            base.gravity = Gravity.TOP or Gravity.START
            base.x = dp(ctx, 10)
            base.y = dp(ctx, 120)
            params = base

            var downX = 0f; var downY = 0f; var sx = 0; var sy = 0; var downT = 0L; var moved = false
            r.setOnTouchListener { _, e ->
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; sx = base.x; sy = base.y; downT = System.currentTimeMillis(); moved = false }
                    MotionEvent.ACTION_MOVE -> {
                        // A movement of more than 12 px on either axis turns a touch into a drag,
                        // and moved stays set until the next ACTION_DOWN.
                        if (abs(e.rawX - downX) > 12 || abs(e.rawY - downY) > 12) moved = true
                        // The new position is the start position plus the finger's raw delta, e.g.
                        // start x 27, down at 100, move to 160 gives x 87.
                        if (moved) { base.x = sx + (e.rawX - downX).toInt(); base.y = sy + (e.rawY - downY).toInt(); try { wm?.updateViewLayout(r, base) } catch (_: Exception) {} }
                    }
                    MotionEvent.ACTION_UP -> {
                        val dt = System.currentTimeMillis() - downT
                        // Dragged releases do nothing.
                        if (!moved) { if (dt > 700) Call.hangup(ctx) else openCall(ctx) }
                    }
                }; true
            }
            // root is assigned only after addView succeeds, so a failure leaves it null and the
            // next sync tries again.
            m.addView(r, base)
            root = r
        } catch (e: Exception) { Log.w("rainfloat", "show fail $e") }
    }

    private fun openCall(ctx: Context) {
        try {
            if (Call.isVideo.value) {
                // Clearing minimized makes the next sync hide the bubble.
                Call.minimized.value = false
                CallActivity.launch(ctx)
            } else {
                // 语音通话：把主界面拉回前台
                val intent = android.content.Intent(ctx, MainActivity::class.java).apply {
                    // SINGLE_TOP reuses MainActivity if it is already at the top instead of
                    // stacking a new copy.
                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                ctx.startActivity(intent)
                Call.minimized.value = false
            }
        } catch (_: Exception) {}
    }

    /**
     * The finally block clears root even if removeView throws, so the next show builds a fresh
     * view.
     */
    fun hide() {
        try { root?.let { wm?.removeView(it) } } catch (_: Exception) {}
        finally { root = null; }
    }
}
