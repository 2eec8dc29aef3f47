/*
 * Builds the call screen as a black FrameLayout that stacks a full-size remote renderer, a small
 * local preview and a ComposeView drawing CallBody on top. Two loops run while Call.state is
 * nonzero. A lifecycleScope coroutine retries attachTracks every 400 ms and finishes the activity
 * once the state returns to 0. A plain thread polls the room's messages every 2 s and passes
 * rain.call contents to Call.onSignal. Both renderers use Call.egl's context, and remoteAttached
 * and localAttached remember which track each renderer was given, so each track gets one sink.
 */
package com.dalvanix.jialian

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Immersive call screen: full-screen remote (WebRTC SurfaceViewRenderer) + Compose chrome.
 * Attaches tracks from the [Call] singleton. Back = minimize (finish activity).
 */
class CallActivity : ComponentActivity() {

    companion object {
        /** true while the call screen is on top. */
        var visible: Boolean = false
        /** the call screen that set [visible]; an older one destroyed after it leaves the flag alone. */
        private var showing: CallActivity? = null

        /** Launch the call screen from outside the activity. */
        fun launch(ctx: Context) {
            try {
                val i = Intent(ctx, CallActivity::class.java).apply {
                    // NEW_TASK lets startActivity work from a Context that is not an activity.
                    // CLEAR_TOP clears activities above an existing instance in the task instead
                    // of stacking another copy on top.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                ctx.startActivity(i)
            } catch (e: Exception) {
                // Failures are only logged, so callers never get an exception from launch.
                Log.w("raincall", "launch CallActivity fail $e")
            }
        }
    }

    private var remoteRenderer: SurfaceViewRenderer? = null
    private var localRenderer: SurfaceViewRenderer? = null
    /**
     * Compared by identity in attachTracks, so a new VideoTrack object from Call.remoteVideo gets
     * a sink once and the same object is skipped on later ticks. In debugSwap mode it records the
     * track sent to the local renderer instead.
     */
    private var remoteAttached: VideoTrack? = null
    private var localAttached: VideoTrack? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the call already ended (stale launch), close immediately.
        if (Call.state.value == 0) { finish(); return }
        // Set only after the stale-launch check, so a launch that finishes at once never marks the
        // screen as showing.
        visible = true
        showing = this

        val root = FrameLayout(this)
        root.setBackgroundColor(android.graphics.Color.BLACK)

        // Reads Call.roomId and returns at once when it is blank, so no polling thread starts.
        pollSignals()
        // Remote video layer; a failing renderer init is ignored and the view is still added.
        val r = SurfaceViewRenderer(this)
        try {
            // Both renderers use the same Call.egl base context, and null is passed for the
            // renderer event callback.
            r.init(Call.egl.eglBaseContext, null)
            r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            r.setEnableHardwareScaler(true)
            // Both renderers are media overlays. The debugHideUi branch below switches this off
            // for the remote one only.
            r.setZOrderMediaOverlay(true)
        } catch (e: Exception) {}
        root.addView(r, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        remoteRenderer = r
        // Local PIP camera, mirrored, in the top-end corner.
        val lr = SurfaceViewRenderer(this)
        try {
            lr.init(Call.egl.eglBaseContext, null)
            lr.setMirror(true)
            lr.setEnableHardwareScaler(true)
            lr.setZOrderMediaOverlay(true)
        } catch (e: Exception) {}
        // Worked example at density 2.0: the preview is 220×320 px, with 120 px from the top and
        // 32 px from the right edge.
        val lp = FrameLayout.LayoutParams(dp(110), dp(160), android.view.Gravity.TOP or android.view.Gravity.END).apply {
            topMargin = dp(60); rightMargin = dp(16)
        }
        root.addView(lr, lp)
        localRenderer = lr

        // Compose chrome on top
        val composeView = ComposeView(this).apply {
            setContent {
                // testTagsAsResourceId exposes Compose testTag values as resource ids, so
                // view-based UI tests can find CallBody's elements.
                Box(Modifier.fillMaxSize().semantics { testTagsAsResourceId = true }, contentAlignment = Alignment.TopStart) {
                    // The ComposeView is added after both renderers, so in the FrameLayout it sits
                    // above them.
                    CallBody(this@CallActivity, false)
                }
            }
        }
        root.addView(composeView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Render test: hide the whole Compose UI so the remote track (if any) is clearly visible.
        if (Call.debugHideUi) {
            composeView.visibility = View.GONE
            try { remoteRenderer?.setZOrderMediaOverlay(false) } catch (e: Exception) {}
            Log.w("rainvideo", "compose hidden for render test")
        }
        setContentView(root)

        // Re-attach tracks every 400 ms while the call is active; close the screen once it ends.
        lifecycleScope.launch {
            // Tracks can appear after the screen opens, so attachTracks is retried. A remote track
            // set 1 s after opening shows within about 400 ms. The loop is cancelled with
            // lifecycleScope when the activity is destroyed.
            while (Call.state.value != 0) {
                attachTracks()
                kotlinx.coroutines.delay(400)
            }
            finish()
        }
    }

    // Poll the room's events directly and feed rain.call events to Call.onSignal while the call is active.
    private fun pollSignals() {
        // The room id is captured once, so the thread keeps polling this room even if Call.roomId
        // changes later.
        val roomId = Call.roomId.value
        if (roomId.isBlank()) return
        val ctx = this
        Thread {
            // The exit condition is checked before each poll, so after the call ends or the screen
            // is destroyed (as on rotation) the thread can still finish one pass and one 2 s sleep.
            // An interrupt during the sleep also ends it.
            while (!isFinishing && !isDestroyed && Call.state.value != 0) {
                try {
                    // Each pass asks Api.messages for a batch with 20 as its second argument.
                    // Events still in that batch are handed to Call.onSignal again on later
                    // passes, together with their event_id and origin_server_ts.
                    val arr = Api.messages(roomId, 20)
                    for (i in 0 until arr.length()) {
                        val e = arr.optJSONObject(i) ?: continue
                        val content = e.optJSONObject("content") ?: continue
                        // Entries without an object content, or with any other msgtype, are
                        // skipped.
                        if (content.optString("msgtype", "") != "rain.call") continue
                        val evId = e.optString("event_id")
                        Call.onSignal(ctx, roomId, content, "", evId, e.optLong("origin_server_ts"))
                    }
                } catch (e: Exception) {
                }
                // Errors from a poll are swallowed above, so one failed request does not stop the
                // loop.
                try { Thread.sleep(2000) } catch (_: InterruptedException) { break }
            }
        }.start()
    }

    // Back to minimize
    override fun onBackPressed() {
        // Call.state is left alone, so the call goes on after the screen closes. Only the
        // minimized flag records the change.
        Call.minimized.value = true
        finish()
    }

    // Attach the remote track to the remote renderer and the local track to the PIP renderer.
    private fun attachTracks() {
        // Runs on the main thread every 400 ms, from the loop started in onCreate.
        val rv = Call.remoteVideo.value
        // Render test swap: show the remote track on the local renderer instead.
        if (Call.debugSwap) {
            // Render-test path: the remote track goes to the PIP renderer, and nothing is attached
            // to the full-size one.
            if (rv != null && rv !== remoteAttached) {
                try { localRenderer?.let { rv.addSink(it) }; Log.w("rainvideo", "SWAP remote->local renderer") } catch (e: Exception) {}
                remoteAttached = rv
            }
            return
        }
        Log.w("rainvideo", "attach remote=${rv != null} attached=${rv != null && rv === remoteAttached} renderer=${remoteRenderer != null}")
        // remoteAttached is updated even when addSink throws. A failed track is therefore not
        // retried until Call.remoteVideo holds a different object.
        if (rv != null && rv !== remoteAttached) {
            try { remoteRenderer?.let { rv.addSink(it) }; Log.w("rainvideo", "remote sink added") } catch (e: Exception) { Log.w("rainvideo", "remote sink err $e") }
            remoteAttached = rv
        }
        // Local PIP camera.
        val lv = Call.localVideoTrack.value
        // The same identity rule applies to the local camera track from Call.localVideoTrack.
        if (lv != null && lv !== localAttached) {
            try { localRenderer?.let { lv.addSink(it) }; Log.w("rainvideo", "local sink added") } catch (e: Exception) { Log.w("rainvideo", "local sink err $e") }
            localAttached = lv
        }
    }

    override fun onDestroy() {
        // Cleared before the renderers are released, unless a newer call screen has set it.
        if (showing === this) { visible = false; showing = null }
        // The call's tracks outlive this screen, so the renderers are taken off them before they
        // are released.
        for (s in listOfNotNull(remoteRenderer, localRenderer)) { remoteAttached?.runCatching { removeSink(s) }; localAttached?.runCatching { removeSink(s) } }
        try { remoteRenderer?.release() } catch (e: Exception) {}
        try { localRenderer?.release() } catch (e: Exception) {}
        super.onDestroy()
    }

    /**
     * Truncates toward zero. For example, 110 dp at density 2.625 gives 288.75, which becomes 288
     * px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
