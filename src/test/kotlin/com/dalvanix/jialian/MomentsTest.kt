/*
 * Drives MainActivity's moments screen under Robolectric as amy, while bob (and in one test carl)
 * act directly on a StubServer started for each test instance. Each test seeds the server over
 * HTTP through Peer and calls open to log amy in and reach the moments screen through UiSteps. It
 * then clicks through the UI and polls bob's feed or other server state until the expected change
 * shows. Touching the lazy bob property the first time makes amy and bob friends, so open and the
 * other helpers touch both before any UI work. After each test the server is stopped and
 * FileProvider's cached roots are cleared.
 */
package com.dalvanix.jialian

import android.content.ClipData
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.dalvanix.jialian.server.MediaStore
import com.dalvanix.jialian.server.StubServer
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Jobs F1-F5: amy's moments from the discover tab; bob acts through the server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class MomentsTest {
    /**
     * Dispatchers.Main is passed as the rule's effect context. rule.activity is later used for
     * activity shadows and for the cache directory.
     */
    @get:Rule val rule = createAndroidComposeRule(MainActivity::class.java, Dispatchers.Main)
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server and no posts or
     * friendships carry over.
     */
    private val server = StubServer().start()
    private val ui = UiSteps(rule)
    /**
     * Lazy, so amy is registered and logged in only when first touched. Peer's constructor does
     * both over HTTP.
     */
    private val amy by lazy { Peer(server.url, "amy") }
    /**
     * On first access this registers bob, has amy send a friend request and has bob accept it. The
     * friendship is made once per test and the moments calls below depend on it.
     */
    private val bob by lazy { Peer(server.url, "bob").also { amy.call("POST", "/friend/request", JSONObject().put("to", "bob")); it.call("POST", "/friend/accept", JSONObject().put("from", "amy")) } }

    /**
     * Clearing the FileProvider cache lets the next test resolve roots against its own data
     * folder.
     */
    @After fun stop() { server.stop(); forgetFileProviderRoots() }

    /**
     * Bob's view of the feed. The tests read index 0 as the most recent post, which f2 relies on
     * when it checks the video's bytes.
     */
    private fun feed() = bob.call("POST", "/moment/feed").getJSONArray("moments")
    /**
     * Returns the server-assigned moment id that later like, comment and delete calls use. f3
     * passes a /media/file path as media.
     */
    private fun post(p: Peer, text: String, media: String = "") = p.call("POST", "/moment/post", JSONObject().put("text", text).put("media", media)).getInt("id")
    /**
     * Touching amy and bob first forces both registrations and the friendship before the login, so
     * the feed amy opens already holds bob's posts.
     */
    private fun open() { amy; bob; ui.login(server.url, "amy"); ui.click("发现"); ui.click("朋友圈") }
    /**
     * Puts a PNG straight into the server's media store under id, tagged as moment media. Posts
     * can then refer to /media/file/<id> without an upload.
     */
    private fun picture(id: String) { server.media.items[id] = MediaStore.Item("image/png", ui.png(60), "moment") }

    @Test fun f1LikesCommentsAndDeletesOwnOnly() {
        // carl registers but is never befriended, so his moment must stay out of amy's feed and
        // out of bob's reach.
        post(bob, "bob 的动态"); val mine = post(amy, "我的动态"); val stranger = post(Peer(server.url, "carl"), "carl 的动态"); open()
        ui.waitFor("bob 的动态"); assertTrue(rule.onAllNodes(hasText("carl 的动态")).fetchSemanticsNodes().isEmpty())
        // http throws on any status of 400 or above, so any failure here means the server refused
        // bob's like on a stranger's moment.
        assertTrue(runCatching { bob.call("POST", "/moment/like", JSONObject().put("moment_id", stranger)) }.isFailure)
        // Polling bob's feed rather than the screen proves the like reached the server.
        ui.click("··"); ui.click("赞"); ui.until { feed().getJSONObject(1).getJSONArray("likes").optString(0) == "amy" }
        ui.click("··"); ui.click("评论"); rule.onNode(hasSetTextAction()).performTextReplacement("好看"); ui.click("发送")
        ui.until { feed().getJSONObject(1).getJSONArray("comments").length() == 1 }; ui.waitFor("amy：好看")
        // http builds its error message as status then body, so startsWith("403") checks that bob
        // was forbidden, not that the call failed some other way.
        assertTrue(runCatching { bob.call("POST", "/moment/delete", JSONObject().put("moment_id", mine)) }.exceptionOrNull()!!.message!!.startsWith("403"))
        // Deleting amy's own moment leaves only bob's moment in his feed.
        ui.click("删除"); ui.until { feed().length() == 1 }
    }

    @Test fun f1EmptyCommentIsNotSent() {
        post(bob, "bob 的动态"); open()
        ui.click("··"); ui.click("评论"); rule.onNode(hasSetTextAction()).performTextReplacement("   "); ui.click("发送")
        // A whitespace-only comment. The wait for the text field to disappear shows the input
        // closed, and the server must still hold zero comments.
        ui.until { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        assertEquals(0, feed().getJSONObject(0).getJSONArray("comments").length())
    }

    @Test fun f1CachedFeedShownOffline() {
        post(bob, "缓存的动态"); open(); ui.waitFor("缓存的动态")
        // ‹ leaves the moments screen. With the server stopped, reopening must still show the
        // text, which then comes from what the app kept after the first load.
        ui.click("‹"); server.stop(); ui.click("朋友圈"); ui.waitFor("缓存的动态")
    }

    @Test fun f2PublishesTwoImagesThenAVideo() {
        open(); ui.click("📷"); rule.onNode(hasSetTextAction()).performTextReplacement("两张图")
        val a = ui.content("content://media/external/images/media/1", ui.png(40)); val b = ui.content("content://media/external/images/media/2", ui.png(50))
        // A multi-select pick returns ClipData with two items rather than Intent data.
        ui.click("图片"); ui.answer(Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }); ui.waitFor("已选 2 张图片")
        // This second pick holds eight items (a, then media 3 to 9) on top of the two already
        // chosen. The test expects the label to settle on 9.
        val more = ClipData.newRawUri("", a).apply { (3..9).forEach { addItem(ClipData.Item(ui.content("content://media/external/images/media/$it", ui.png(40)))) } }
        ui.click("图片"); ui.answer(Intent().apply { clipData = more }); ui.waitFor("已选 9 张图片")
        ui.click("发表"); ui.until { feed().length() == 1 }
        // The stored moment joins its media paths with |, so nine parts means nine uploaded
        // images.
        assertEquals(9, feed().getJSONObject(0).getString("media").split("|").size)
        // A single video comes back as Intent data. Its 5000 bytes let the upload be checked by
        // size on the server.
        ui.click("📷"); ui.click("视频"); ui.answer(Intent().setData(ui.content("content://media/external/video/media/9", ByteArray(5000) { 1 })))
        ui.waitFor("已选视频"); ui.click("发表"); ui.until { feed().length() == 2 }
        val media = feed().getJSONObject(0).getString("media")
        // The media path ends with the server's item id, and that item must hold exactly the 5000
        // picked bytes.
        assertEquals(5000, server.media.items[media.substringAfterLast("/")]!!.bytes.size)
        // Tapping the video tile must start an activity flagged isVideo. generateSequence drains
        // the shadow's started intents until one matches or none are left.
        ui.click("▶ 0″"); ui.until { generateSequence { shadowOf(rule.activity).nextStartedActivity }.any { it.getBooleanExtra("isVideo", false) } }
    }

    @Test fun f3GallerySavesImageToAlbum() {
        // The image is seeded without an upload, and bob's moment points at it by its /media/file
        // path.
        picture("p1"); post(bob, "风景", "/media/file/p1"); open()
        ui.until { rule.onAllNodes(hasContentDescription("图片1")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("图片1").performSemanticsAction(SemanticsActions.OnClick)
        // 1/1 is the viewer's position for a single image. The save is judged by the latest toast.
        ui.waitFor("1/1"); ui.click("保存"); ui.until { ShadowToast.getTextOfLatestToast() == "已保存到相册" }
    }

    @Test fun f4NotificationsBadgeAndMarkRead() {
        // amy posts; bob renames himself, then likes and comments. amy has two unread
        // notifications before she logs in.
        val id = post(amy, "周末爬山")
        bob.call("PUT", "/_matrix/client/v3/profile/@bob:localhost/displayname", JSONObject().put("displayname", "鲍勃"))
        bob.call("POST", "/moment/like", JSONObject().put("moment_id", id)); bob.call("POST", "/moment/comment", JSONObject().put("moment_id", id).put("text", "带我一个"))
        // Waits for both the MomentBadge counter and a visible 2 on screen.
        amy; ui.login(server.url, "amy"); ui.until { MomentBadge.unread == 2 && rule.onAllNodes(hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        // The friends list is opened before the moments screen so that the comment can show bob's
        // nickname there.
        ui.click("通讯录"); ui.waitFor("鲍勃") // the friends list tells the app bob's nickname
        ui.click("发现"); ui.click("朋友圈"); ui.click("2 条新消息"); ui.waitFor("带我一个"); ui.waitFor("鲍勃")
        // Polls the server until opening the message list has marked everything read, then checks
        // that the app's badge is back to 0.
        ui.until { amy.call("POST", "/moment/notify").getInt("unread") == 0 }; assertEquals(0, MomentBadge.unread)
    }

    @Test fun f5SetsCoverAndSeesFriendsCover() {
        // bob's cover is set on the server first. amy then picks her own from a content URI, and
        // bob reading amy's cover proves her upload went through.
        picture("c1"); bob.call("POST", "/cover/set", JSONObject().put("url", "/media/file/c1")); post(bob, "bob 的动态"); open()
        ui.click("轻触设置封面"); ui.answer(Intent().setData(ui.content("content://media/external/images/media/5", ui.png(80))))
        ui.until { bob.call("POST", "/cover/get", JSONObject().put("id", "amy")).getString("url").isNotBlank() }
        ui.until { rule.onAllNodes(hasContentDescription("封面")).fetchSemanticsNodes().isNotEmpty() }
        ui.click("bob"); ui.waitFor("bob 的朋友圈")
        // Opening bob's moments page must download his cover into the cache directory as
        // cover_bob.jpg.
        ui.until { File(rule.activity.cacheDir, "cover_bob.jpg").length() > 0 }
    }
}
