/*
 * Tests the short-video section of the discover tab against a StubServer started for each test
 * instance. bob makes videos, likes and comments through /rain/video HTTP calls, and amy uses the
 * app. Most tests log amy in with rule.loginAs, which returns her token, then move with rule.click
 * and wait with rule.waitFor or rule.until on screen text or server state. Some steps bypass the
 * UI: deleteCommentAndNotify is called directly, VideoUploadWorker runs through TestWorkerBuilder,
 * and Robolectric shadows fake the network, media metadata and the picker result. After each test
 * the server is stopped and FileProvider's cached roots are cleared.
 */
package com.dalvanix.jialian

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import androidx.work.workDataOf
import com.dalvanix.jialian.server.StubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.Executors

/** Jobs G1-G5 (视频号 in the discover tab) against the stand-in server; bob acts through HTTP. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ShortVideoTest {
    @get:Rule val rule = createAndroidComposeRule(MainActivity::class.java, Dispatchers.Main)
    private val server = StubServer().start()
    private val bob by lazy { Peer(server.url, "bob") }
    /**
     * A getter, because rule.activity exists only once the rule has launched the activity.
     */
    private val ctx get() = rule.activity.applicationContext
    /**
     * amy's access token, set by loginAs in open or directly in a test.
     */
    private var amy = ""

    @After fun stop() { server.stop(); forgetFileProviderRoots() }

    /**
     * A null body means GET and any other body means POST. Without tok the call is made as bob;
     * with tok it is made with that token, for example as amy.
     */
    private fun api(path: String, body: JSONObject? = JSONObject(), tok: String? = null): JSONObject {
        val m = if (body == null) "GET" else "POST"
        return if (tok == null) bob.call(m, "/rain/video$path", body) else http(server.url, m, "/rain/video$path", body, tok)
    }
    /**
     * The caption travels URL-encoded as UTF-8 in the query, and the body is an empty JSON object.
     * Returns the new video id.
     */
    private fun upload(caption: String, tok: String? = null) = api("/upload?caption=" + URLEncoder.encode(caption, "UTF-8"), tok = tok).getString("id")
    /**
     * Fetched as bob; items holds the video's comments.
     */
    private fun comments(v: String) = api("/comments?videoId=$v", null).getJSONArray("items")
    /**
     * path lists further buttons to click after reaching the section. Touching bob registers him
     * before the screen loads.
     */
    private fun open(vararg path: String) { amy = rule.loginAs(server, "amy"); bob; rule.click("发现"); rule.click("视频号"); path.forEach { rule.click(it) } }

    @Test fun g1FeedRefreshesSortsLikesAndReports() {
        // 猫咪 gets one like from bob before 狗狗 is uploaded, so 猫咪 is older but more liked.
        val cat = upload("猫咪"); api("/like", JSONObject().put("videoId", cat)); upload("狗狗")
        open(); rule.waitFor("狗狗")
        // 兔子 arrives after the feed loaded, so it can show up only after the pull to refresh.
        upload("兔子")
        // Swipes down from 消息 to 400 px past the node's bottom to pull the feed down.
        rule.onNodeWithText("消息").performTouchInput { swipeDown(endY = bottom + 400f) }
        rule.waitFor("兔子")
        rule.click("最新"); rule.waitFor("猫咪") // 最热: the liked one first
        // amy's like raises 猫咪's count from 1 to 2.
        rule.click("♡ 1"); rule.waitFor("♥ 2")
        rule.click("举报"); rule.click("违法违规"); rule.waitFor("已举报")
    }

    @Test fun g2CommentsReplyLikeAndDelete() {
        val v = upload("猫咪"); api("/comment", JSONObject().put("videoId", v).put("content", "好可爱"))
        open("评论 1"); rule.waitFor("好可爱")
        rule.click("回复"); rule.onNode(hasSetTextAction()).performTextInput("谢谢"); rule.click("发送")
        rule.waitFor("回复 bob：谢谢"); rule.waitFor("2 条评论")
        rule.onAllNodes(hasText("♡ 0") and hasClickAction())[1].performSemanticsAction(SemanticsActions.OnClick) // [0] is the video's
        rule.waitFor("♥ 1")
        rule.onNode(hasText("删除") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick); rule.waitFor("1 条评论") // rows low in the small sheet lie under the input row
        assertEquals(1, comments(v).getJSONObject(0).getInt("likeCount"))
        // bob's comment is not amy's: the server refuses and the row stays
        val list = mutableStateListOf(ShortVideoApi.comments(v).first.single())
        runBlocking { deleteCommentAndNotify(ctx, list, list[0], mutableIntStateOf(1)) {} }
        // The refused delete leaves the row in place and shows the server's message as the toast.
        assertEquals(1, list.size); assertEquals("只能删除自己的评论", RainToast.current?.text)
    }

    @Test fun g2LoadMoreStopsAtTheCursorEnd() {
        // 21 comments give the button 评论 21; the test expects them to span more than one page.
        val v = upload("猫咪"); repeat(21) { api("/comment", JSONObject().put("videoId", v).put("content", "第${it + 1}条")) }
        open("评论 21")
        // The last scrollable node is taken as the comment list in the sheet.
        val list = rule.onAllNodes(hasScrollToNodeAction()).onLast()
        // performScrollToNode throws while the target is not in the list yet, and runCatching
        // turns that into a retry condition.
        rule.until { runCatching { list.performScrollToNode(hasText("查看更多评论")) }.isSuccess }
        rule.click("查看更多评论")
        rule.until { runCatching { list.performScrollToNode(hasText("第21条")) }.isSuccess }
        // After the last page the load-more button must be gone.
        assertTrue(rule.onAllNodes(hasText("查看更多评论")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun g3PublishesInTheBackground() {
        open("发布", "选择视频")
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!! // WorkManager waits for a validated network
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        val local = File(ctx.cacheDir, "video_src.mp4").absolutePath
        // Metadata and an AVC track are registered for cacheDir/video_src.mp4, the path the app is
        // expected to read. This yields a 30000 ms duration, shown as 时长 30 秒.
        ShadowMediaMetadataRetriever.addMetadata(local, METADATA_KEY_DURATION, "30000")
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(local), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), ByteArray(64))
        val src = File(ctx.cacheDir, "pick.mp4").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        // Answers the picker activity that the screen started with a file URI to the 5000-byte
        // source.
        shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src))) }
        rule.waitFor("时长 30 秒")
        rule.onNode(hasSetTextAction()).performTextInput("我的第一条"); rule.click("发布")
        rule.waitFor("已加入后台上传队列")
        // Polls bob's feed until the new caption comes first.
        rule.until { api("/feed", null).getJSONArray("items").optJSONObject(0)?.optString("caption") == "我的第一条" }
        rule.waitFor("发布完成") // the screen follows the work (workInfoById)
    }

    @Test fun g3UploadIsRetriedAfterAFailure() {
        amy = rule.loginAs(server, "amy")
        val f = File(ctx.filesDir, "up.mp4").apply { writeBytes(ByteArray(2000)) }
        // Runs the worker synchronously with the file path, caption, duration and amy's token;
        // each call builds a new worker.
        val work = { TestWorkerBuilder.from(ctx, VideoUploadWorker::class.java, Executors.newSingleThreadExecutor())
            .setInputData(workDataOf("path" to f.absolutePath, "caption" to "重试", "duration" to 5000L, "token" to amy)).build().doWork() }
        // With a quota of 0 the upload fails, and the worker must ask for a retry rather than fail
        // outright.
        server.media.quota = 0
        assertTrue(work() is ListenableWorker.Result.Retry)
        // 1 shl 30 bytes is 1 GiB, room enough for the 2000-byte file.
        server.media.quota = 1L shl 30
        assertTrue(work() is ListenableWorker.Result.Success)
        // A successful upload deletes the local file.
        assertEquals(false, f.exists())
    }

    @Test fun g4EditsCaptionAndDeletesMyVideo() {
        // Uploading with amy's token makes the video hers, so 我的 lists it.
        open(); upload("旧文案", amy); rule.click("我的"); rule.waitFor("旧文案")
        // The last text field is taken as the caption editor.
        rule.click("编辑"); rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("新文案"); rule.click("保存")
        // Polls amy's own list until the caption change reaches the server.
        rule.until { api("/mine", null, amy).getJSONArray("items").getJSONObject(0).getString("caption") == "新文案" }
        rule.click("删除"); rule.click("确定删除")
        rule.until { api("/mine", null, amy).getJSONArray("items").length() == 0 }
    }

    @Test fun g5NotificationsCountReadAndOpenTheVideo() {
        amy = rule.loginAs(server, "amy")
        // bob likes and comments on amy's video, giving her two notifications. 狗狗 is bob's, so the
        // feed has an item to wait for.
        val v = upload("猫咪", amy); api("/like", JSONObject().put("videoId", v)); api("/comment", JSONObject().put("videoId", v).put("content", "不错"))
        upload("狗狗")
        // 消息 2 counts the two unread notifications.
        rule.click("发现"); rule.click("视频号"); rule.waitFor("狗狗"); rule.click("消息 2")
        rule.waitFor("赞了你的视频"); rule.waitFor("评论了你的视频：不错")
        // Opening the list must mark them read on the server.
        rule.until { http(server.url, "GET", "/rain/video/notifications/unread", null, amy).getInt("count") == 0 }
        // Tapping a notification opens the video it is about.
        rule.click("赞了你的视频"); rule.waitFor("猫咪")
    }
}
