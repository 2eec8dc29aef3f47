/*
 * Exercises the music features on top of ChatRig: picking local tracks from Robolectric's media
 * provider, sending and playing them inline, the upload size limit, notification controls, and
 * listen-together sync with bob over HTTP. Before each test every media source reports 600000 ms.
 * After each test the process-wide MusicPlayer, the JoinListen invite and MusicSession's private
 * session field are reset so nothing carries into the next test. Tests use ChatRig's open, click,
 * waitFor and until, where open returns the room id, and check results in the room's messages or
 * in MusicPlayer's public fields.
 */
package com.dalvanix.jialian

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Jobs H1-H4 from MainActivity: alice's local tracks (Robolectric's media provider), bob's music and listen events over HTTP. */
@RunWith(RobolectricTestRunner::class)
class MusicTest : ChatRig() {
    /**
     * Every data source reports 600_000 ms, the same duration that track() stores in the provider.
     */
    @Before fun player() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
    // the player, its notification session and the pending invite are process-wide objects
    @After fun reset() { JoinListen.invite.value = null; MusicPlayer.stop()
        // Reflection is needed because the field is private; setting it to null leaves no session
        // from this test.
        MusicSession::class.java.getDeclaredField("session").apply { isAccessible = true }.set(MusicSession, null) }

    /** a track in the device's music library, its bytes served for its uri */
    private fun track(title: String, bytes: ByteArray = ByteArray(3000) { 7 }): Uri = content(ctx.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply { put("title", title); put("artist", "小林"); put("duration", 600_000L); put("is_music", 1) })!!.toString(), bytes)
    /**
     * bob uploads a small JSON body to get a content_uri, then sends a message of the given
     * msgtype that points at it. type is also the transaction id in the path. more can add fields
     * such as info, kind or geo, and the returned url lets tests compare it with MusicPlayer.url.
     */
    private fun bobSends(rid: String, type: String, more: JSONObject.() -> Unit = {}): String {
        val url = bob.call("POST", "/_matrix/media/v3/upload", JSONObject().put("song", 1)).getString("content_uri")
        bob.call("PUT", "/_matrix/client/v3/rooms/$rid/send/m.room.message/$type", JSONObject().put("msgtype", type).put("body", "晴天 · 小林").put("url", url).apply(more))
        return url
    }
    /**
     * The file MusicPlayer keeps for a url. Tests key failures and durations to its path.
     */
    private fun cached(url: String) = MusicPlayer.cacheFile(ctx, url)
    /**
     * Presses only the first heart, the top row of the current list.
     */
    private fun heart() = rule.onAllNodesWithContentDescription("喜欢").onFirst().performSemanticsAction(SemanticsActions.OnClick)

    @Test fun h1PickerSearchesLikesAndUnlikes() {
        open(); track("晴天"); track("稻香")
        click("＋"); click("音乐"); waitFor("稻香")
        // Typing 晴 must filter 稻香 out of the list.
        rule.onNode(hasSetTextAction()).performTextInput("晴"); until { rule.onAllNodesWithText("稻香").fetchSemanticsNodes().isEmpty() }
        // Liking 晴天 and opening 我喜欢 shows it there; unliking it there empties the list.
        heart(); click("我喜欢"); waitFor("晴天")
        heart(); waitFor("没有匹配的歌曲")
    }

    @Test fun h2TrackSentThenPlayedInline() {
        val rid = open(); val bytes = ByteArray(3000) { 5 }; track("晴天", bytes)
        click("＋"); click("音乐"); click("晴天")
        val m = lastOf(rid, "rain.music")
        // The sent event carries the title · artist body and a url whose downloaded bytes equal
        // the track's 3000 bytes.
        assertEquals("晴天 · 小林", m.getString("body")); assertArrayEquals(bytes, fetch(m.getString("url")))
        // Stopping first means playing can turn true only through the inline tap.
        MusicPlayer.stop(); click("晴天 · 小林")
        until { MusicPlayer.playing && MusicPlayer.url == m.getString("url") }
    }

    @Test fun trackOverTheSizeLimitRefused() {
        val rid = open(); track("晴天"); server.media.maxBytes = 1000
        // The server limit drops to 1000 bytes and Media's private limitsAt is zeroed. The test
        // then waits until Media.maxBytes reads 1000.
        Media::class.java.getDeclaredField("limitsAt").apply { isAccessible = true }.setLong(Media, 0L)
        click("＋"); until { Media.maxBytes == 1000L }; click("音乐"); click("晴天")
        // The 3000-byte track is over the limit, and 1000 bytes is under one megabyte, so the
        // toast reads 0 MB.
        until { ShadowToast.getTextOfLatestToast() == "音乐太大，上限 0 MB" }
        // Nothing was sent, so the room's last message is still hi.
        assertEquals("hi", last(rid).getString("body"))
    }

    @Test fun h3NotificationNextAndPause() {
        open(); val a = track("晴天"); val b = track("稻香")
        click("＋"); click("音乐"); click("晴天"); until { MusicPlayer.playing && MusicPlayer.url == a.toString() }
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // Takes the notification with id 7101 and fires the PendingIntent of the action with that
        // title.
        fun press(action: String) = nm.getNotification(7101).actions.first { it.title == action }.actionIntent.send()
        // Next must switch to the second track and retitle the notification to match.
        press("下一首"); until { MusicPlayer.playing && MusicPlayer.url == b.toString() && nm.getNotification(7101).extras.getCharSequence(Notification.EXTRA_TITLE).toString() == "稻香" }
        press("暂停"); until { !MusicPlayer.playing }
    }

    @Test fun h4HostSendsListenSync() {
        // bob's track carries a 600000 ms duration. Pressing 一起听 makes amy the host, and she must
        // send a sync event with the same url.
        val rid = open(); val url = bobSends(rid, "rain.music") { put("info", JSONObject().put("duration", 600_000)) }
        click("一起听"); waitFor("你是主持人")
        val s = lastOf(rid, "rain.listen"); assertEquals(url, s.getString("url")); assertEquals("sync", s.getString("kind"))
    }

    @Test fun guestDriftCorrected() {
        val rid = open(); bobSends(rid, "rain.listen") { put("kind", "sync").put("geo", "30000|1|0") } // bob is at 0:30 and playing
        click("🎧 一起听《晴天 · 小林》 加入")
        // Joining must seek the local player to at least the host's 30000 ms and show the sync
        // line.
        until { MusicPlayer.playing && MusicPlayer.pos() >= 30_000 }; waitFor("已同步 · 主持人在第")
    }

    @Test fun failedTrackLeavesNoDeadPlayer() {
        // a released player refuses seekTo and start, as on a device
        ShadowMediaPlayer.setCreateListener { _, p -> p.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        val rid = open(); val url = bobSends(rid, "rain.music"); val bad = bobSends(rid, "rain.music"); val badTrack = track("稻香")
        // The shadow player throws IOException for these two sources: the local URI and the
        // downloaded file of bad.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ctx, badTrack), IOException("unsupported"))
        ShadowMediaPlayer.addException(DataSource.toDataSource(cached(bad).absolutePath), IOException("unsupported"))
        // Each failure path, local URI and remote url, runs while a good track plays. Afterwards
        // play(url) must start again, showing that no broken player was left in place.
        for (fail in listOf({ MusicPlayer.playUri(ctx, badTrack) }, { MusicPlayer.play(ctx, bad) })) {
            MusicPlayer.play(ctx, url); until { MusicPlayer.playing && MusicPlayer.url == url }
            fail(); until { !MusicPlayer.playing }
            MusicPlayer.play(ctx, url); until { MusicPlayer.playing }
        }
    }

    @Test fun slowDownloadLeavesNewerTrackPlaying() {
        val rid = open(); val url = bobSends(rid, "rain.music"); val go = CountDownLatch(1)
        // The /slow route blocks its reply on the latch for up to 10 s, then answers 3000 bytes of
        // audio.
        server.route("GET", "/slow") { r -> go.await(10, TimeUnit.SECONDS); r.reply = "audio/mpeg" to ByteArray(3000) { 1 }; JSONObject() }
        val slow = server.url + "/slow"
        // Only the slow track's cached file reports 1000 ms, so durationMs shows which player
        // ended up current.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(if (it == DataSource.toDataSource(cached(slow).absolutePath)) 1_000 else 600_000, 0) }
        // Starting slow and then tapping bob's track leaves the slow download pending while the
        // newer track plays.
        MusicPlayer.play(ctx, slow); click("晴天 · 小林"); until { MusicPlayer.playing && MusicPlayer.url == url }
        // Releasing the latch lets the slow download finish. The sleep and the main-looper idle
        // give any late callback its chance before the duration is checked.
        go.countDown(); until { cached(slow).length() > 0 }; Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(600_000L, MusicPlayer.durationMs)
    }
}
