package com.dalvanix.jialian

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.content.ContentValues
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Jobs B7-B11 from MainActivity: alice sends through the '+' sheet and the voice button; bob fetches each message's media. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest : ChatRig() {
    /** clickable pictures (album cells, stickers) carry neither text nor description */
    private fun clickPicture(n: Int = 2) { val m = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
        // Waits until at least n such nodes exist, then triggers the click action of the last one;
        // n defaults to 2.
        until { rule.onAllNodes(m).fetchSemanticsNodes().size >= n }; rule.onAllNodes(m).onLast().performSemanticsAction(SemanticsActions.OnClick) }
    /**
     * A blank PNG of width w and height h, 30 by default.
     */
    private fun png(w: Int, h: Int = 30): ByteArray = ByteArrayOutputStream().also { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    /** a JPEG stored sideways: its EXIF orientation tag (6) says to turn it a quarter clockwise */
    private fun sideways(w: Int, h: Int): ByteArray {
        // A blank JPEG at quality 90.
        val j = ByteArrayOutputStream().also { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        val exif = "FFE100224578696600004D4D002A000000080001011200030000000100060000".chunked(2).map { it.toInt(16).toByte() }.toByteArray() + ByteArray(4)
        // Places the prepared bytes right after the JPEG's two-byte start marker, ahead of the
        // rest of the image.
        return j.copyOf(2) + exif + j.copyOfRange(2, j.size)
    }
    /** answers the activity the app started for a result (camera, video picker) */
    private fun answer(data: Intent = Intent(), before: (Intent) -> Unit = {}) {
        // Uses a request already pending, or polls until the app starts one.
        val act = shadowOf(rule.activity); var req = act.nextStartedActivityForResult
        until { req = req ?: act.nextStartedActivityForResult; req != null }
        // before sees the request's intent first, so a test can put the camera's output at the uri
        // that intent names.
        before(req.intent); act.receiveResult(req.intent, Activity.RESULT_OK, data)
    }
    /** opens the viewer the app started and waits until its picture / video is loaded */
    private fun viewer(loading: String) {
        val act = shadowOf(rule.activity)
        // Drains started activities until the ViewerActivity one; if none is found, first()
        // throws.
        val i = generateSequence { act.nextStartedActivity }.first { it.component?.className == ViewerActivity::class.java.name }
        // Builds and sets up the viewer with the app's intent, because Robolectric doesn't start
        // it.
        val v = Robolectric.buildActivity(ViewerActivity::class.java, i).setup().get()
        // Loaded means the viewer shows some text and the loading text is gone.
        until { Screen.texts(v).isNotEmpty() && loading !in Screen.texts(v) }
    }

    /** one photo in the device's album (Robolectric's media provider), its bytes served for its uri */
    private fun album(bytes: ByteArray) {
        // Adds one row to Robolectric's media store in bucket 相机, which the album picker lists.
        val u = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("bucket_id", "1"); put("bucket_display_name", "相机"); put("date_added", 1L); put("_display_name", "a.png") })!!
        // Serves the given bytes for the new row's uri.
        content(u.toString(), bytes)
    }

    @Test fun b7ImagesFromAlbumOriginalCameraAndStickerOpenFullScreen() {
        val rid = open(); val orig = png(50); album(orig)
        click("＋"); click("相册"); clickPicture(); click("原图"); click("发送(1)")
        // With 原图 on, the uploaded bytes must equal the album file exactly.
        assertArrayEquals(orig, fetch(lastOf(rid, "m.image").getString("url")))
        click("＋"); click("拍摄"); click("拍照")
        // The camera's 2400×1200 PNG is written to the output uri the app passed.
        answer { content(it.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT).toString(), png(2400, 1200)) } // the camera app's photo
        until { last(rid).optJSONObject("info")?.optInt("w") == 1200 }
        // The photo is scaled by half, from 2400×1200 to 1200×600.
        assertEquals(600, last(rid).getJSONObject("info").getInt("h"))
        // Two image bubbles exist once the camera photo has been sent after the album one.
        until { rule.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithContentDescription("图片").onLast().performClick(); viewer("图片加载中…")
    }

    @Test fun b7CameraPhotoStoredSidewaysIsSentUpright() {
        val rid = open(); click("＋"); click("拍摄"); click("拍照")
        answer { content(it.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT).toString(), sideways(2400, 1200)) }
        // Turned upright the photo is 1200×2400, and at half size that is 600×1200.
        val i = lastOf(rid, "m.image").getJSONObject("info"); assertEquals(600 to 1200, i.getInt("w") to i.getInt("h"))
    }

    /** the custom sticker goes out through the media upload (legacy graphics: native decoding of a file needs java.io opened) */
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    @Test fun b6StickerIsSent() {
        // A 20-pixel PNG in the sticker folder becomes the custom sticker to pick.
        val rid = open(); File(stickerDir(ctx), "s.png").writeBytes(png(20))
        click("😊"); click("我的表情"); clickPicture(1)
        assertEquals("image/png", lastOf(rid, "m.image").getJSONObject("info").getString("mimetype"))
    }

    @Test fun b7FailedUploadIsRetried() {
        // A 10-byte media quota makes the upload fail.
        val rid = open(); album(png(50)); server.media.quota = 10
        click("＋"); click("相册"); clickPicture(); click("发送(1)")
        // Pumps the outbox MAX_ATTEMPTS times, so the send is marked as failed.
        repeat(Outbox.MAX_ATTEMPTS) { runBlocking { Outbox.pump(ctx) } }
        // 1 shl 30 bytes is 1 GiB, enough for the retried upload.
        server.media.quota = 1L shl 30
        click("发送失败，点击重试"); lastOf(rid, "m.image")
    }

    @Test fun b8VoiceIsRecordedSentAndPlayedTooShortRefused() {
        // The last node described as 语音 switches the composer to the hold-to-talk button.
        val rid = open(); rule.onAllNodesWithContentDescription("语音").onLast().performClick()
        // The button reads 按住 when idle and 松开 while held, so the matcher accepts either.
        val hold = rule.onNode(hasText("按住", true) or hasText("松开", true))
        // Presses, runs during, moves the main looper forward ms milliseconds, and then releases.
        fun press(ms: Long, during: () -> Unit = {}) { hold.performTouchInput { down(center) }; during(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); hold.performTouchInput { up() } }
        // A 300 ms hold must be refused as too short.
        press(300); waitFor("说话时间太短")
        val out = File(ctx.cacheDir, "updates/voice.m4a")
        press(2000) { out.writeBytes(ByteArray(3000)); ShadowMediaMetadataRetriever.addMetadata(out.absolutePath, METADATA_KEY_DURATION, "2300"); Thread.sleep(900) } // the hold is timed by the wall clock
        val a = lastOf(rid, "m.audio")
        // The event's duration is the 2300 ms from the file's metadata, and the upload has the
        // file's 3000 bytes.
        assertEquals(2300, a.getJSONObject("info").getLong("duration")); assertEquals(3000, fetch(a.getString("url")).size)
        var played: ShadowMediaPlayer? = null
        // Every shadow player reports a 2300 ms duration, and the player that is created is
        // captured.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2300, 0) }; ShadowMediaPlayer.setCreateListener { _, p -> played = p }
        // 2300 ms is labelled 3″, rounded up to whole seconds, and the click must start the
        // captured player.
        click("🔊 3″"); until { played?.state == ShadowMediaPlayer.State.STARTED }
    }

    @Test fun b9VideoCapturedSentPlayedFullScreenOverLimitRefused() {
        // A 5000-byte clip served at a video uri, with a 4000 ms duration in its metadata.
        val rid = open(); val v = content("content://media/external/video/media/9", ByteArray(5000) { 1 })
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ctx, v), METADATA_KEY_DURATION, "4000")
        click("＋"); click("拍摄"); click("录像"); answer(Intent().setData(v))
        val m = lastOf(rid, "m.video")
        // The duration and size of the recorded clip go into the event unchanged.
        assertEquals(4000, m.getJSONObject("info").getLong("duration")); assertEquals(5000, fetch(m.getString("url")).size)
        // 4000 ms is labelled 4″.
        click("▶ 4″"); viewer("视频加载中…")
        server.media.maxBytes = 1000 // and the app's limits are 10 minutes old:
        // Zeroing limitsAt makes the cached limits look old, so opening the '+' sheet loads the
        // new 1000-byte limit.
        Media::class.java.getDeclaredField("limitsAt").apply { isAccessible = true }.setLong(Media, 0L)
        click("＋"); until { Media.maxBytes == 1000L }; click("视频"); answer(Intent().setData(v))
        // The clip is 5000 bytes against a 1000-byte limit; both sizes are under one megabyte, so
        // both show as 0 MB.
        until { ShadowToast.getTextOfLatestToast() == "视频太大（0 MB），上限 0 MB" }
    }

    @Test fun b10ContactCardIsSentAndOpens() {
        alice; val carol = Peer(server.url, "carol")
        // Alice and carol become friends, so carol appears in the card picker.
        alice.call("POST", "/friend/request", JSONObject().put("to", "carol")); carol.call("POST", "/friend/accept", JSONObject().put("from", "alice"))
        val rid = open(); click("＋"); click("名片"); click("carol")
        // The card event carries carol's rain id.
        assertEquals("carol", lastOf(rid, "rain.contact").getString("rain_id"))
        click("👤 carol"); waitFor("rain 号：carol")
        // Waits until no node reads hi, then requires carol's name on screen.
        click("发消息"); until { rule.onAllNodesWithText("hi").fetchSemanticsNodes().isEmpty() }; rule.onNodeWithText("carol").assertExists()
    }

    @Test fun b11TodoChainJoinAndDone() {
        val rid = open(); click("＋"); click("待办")
        waitFor("群待办"); rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("买水果"); click("发布")
        assertEquals("买水果", lastOf(rid, "rain.todo").getString("body"))
        // Joining posts a message whose body starts with #接龙 加入：.
        click("接龙"); until { last(rid).optString("body").startsWith("#接龙 加入：") }
        click("完成"); until { last(rid).optString("body") == "[完成]买水果" }
        // Once done, the item shows ✓ and the 📋 form is gone.
        waitFor("✓ 买水果"); until { rule.onAllNodesWithText("📋 买水果").fetchSemanticsNodes().isEmpty() }
    }
}
