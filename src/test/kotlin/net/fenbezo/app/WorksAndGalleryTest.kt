/*
 * Drives MainActivity on a 1500 dp tall screen through gallery, works, favourites, a work's detail
 * page, export, practice and community actions. Data that needs no screen is set up through the
 * application's repository inside runBlocking. Each test signs up a fresh user through the
 * TestServer helpers, moves between screens by their visible labels and waits for the server's
 * confirmation messages. Most tests finish by reading the server's state back through the
 * repository. Works by another author are created under a separate account, which is logged out
 * before the UI user signs up.
 */
package net.fenbezo.app

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Gallery, Works, Favorites, a work's detail, export, practice and community, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1500dp")
class WorksAndGalleryTest : TestServer() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Calls made here and the activity's screens go to the same application, and so to the same
     * repository object.
     */
    private val app = ApplicationProvider.getApplicationContext<FenbezoApplication>()

    /**
     * The opposite of waitFor: polls until no node has exactly this text, and fails after ten
     * seconds.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Another user publishes a poem, then the app's user signs up and opens it from the gallery. */
    private fun openSomeoneElsesWork(title: String) {
        // Runs on the test thread before any screen action, so the work already exists and is
        // public when the gallery loads.
        runBlocking {
            // The author's nickname is the title plus 作者, which lets the gallery row below be
            // checked by its exact text.
            app.repository.register(newEmail(), "secret1", "${title}作者")
            val work = app.repository.createWork(title, "$title\n床前明月光", "wangxizhi-kaijian", "FONT", "")
            app.repository.setPublished(work.id, true)
            // Ends the author's session before the UI user signs up.
            app.repository.logout()
        }
        rule.signUp()
        rule.click("广场")
        rule.waitFor(title)
        // A gallery row shows the author's nickname and level, and every new account starts at
        // FREE.
        rule.onNodeWithText("${title}作者 · FREE").assertExists()
        rule.click(title)
        // The author's stats line (one work, one public, no followers yet) shows that the work's
        // page has loaded.
        rule.waitFor("作品 1 · 公开 1 · 粉丝 0 · 关注 0")
    }

    @Test
    fun aGalleryWorkIsFavouritedFollowedThenRemovedFromFavorites() {
        openSomeoneElsesWork("月夜")
        rule.click("收藏")
        rule.waitFor("已收藏")
        rule.click("关注")
        // Following raises the author's follower count from 0 to 1 on the same stats line.
        rule.waitFor("作品 1 · 公开 1 · 粉丝 1 · 关注 0")
        rule.click("作品")
        rule.click("我的收藏")
        rule.waitFor("月夜")
        rule.click("月夜")
        rule.click("取消收藏")
        rule.waitFor("已取消收藏")
        // Removing the only favourite leaves the server's favourite list empty.
        assertEquals(emptyList<Any>(), runBlocking { app.repository.favorites() })
    }

    @Test
    fun anOwnWorkIsPublishedExportedSharedAndDeleted() {
        rule.signUp()
        // Created while the UI user is signed in, so the work belongs to that user and starts
        // private, which the list shows as 未公开.
        runBlocking { app.repository.createWork("习字", "习字\n白日依山尽", "wangxizhi-kaijian", "FONT", "") }
        rule.click("作品")
        rule.waitFor("未公开")
        rule.click("习字")
        rule.click("公开")
        rule.waitFor("已公开到广场")
        rule.click("导出")
        rule.click("PDF")
        rule.click("米字格")
        rule.click("A4")
        // Two nodes now read 导出, the page's button and the dialog's confirm button. A plain click
        // would fail on two matches, so the second node in tree order is clicked.
        rule.onAllNodes(hasText("导出"))[1].performClick()
        rule.waitFor("PDF 已保存")
        rule.click("编辑")
        // The typed text ends up in front of the existing title, giving 改习字 as the assertion below
        // expects.
        rule.type("标题", "改")
        rule.click("保存修改")
        rule.waitFor("作品已保存")
        assertEquals(listOf("改习字"), runBlocking { app.repository.works() }.map { it.title })
        rule.click("作品")
        rule.waitFor("改习字")
        rule.click("改习字")
        rule.click("删除")
        rule.waitFor("作品已删除")
        // The exported PDF outlives the deleted work and is still listed under exported files.
        rule.click("导出文件")
        rule.waitFor("PDF · ", substring = true)
        rule.click("分享")
        // Sharing starts a chooser intent, which Robolectric records on the application instead of
        // showing.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        rule.click("删除")
        gone("PDF · ")
        // Deleting the entry also removes its file, leaving filesDir/exports empty.
        assertTrue(File(app.filesDir, "exports").list()!!.isEmpty())
    }

    @Test
    fun aFailedExportShowsTheServersRefusal() {
        rule.signUp()
        val work = runBlocking { app.repository.createWork("残篇", "残篇", "wangxizhi-kaijian", "FONT", "") }
        rule.click("作品")
        rule.waitFor("残篇")
        rule.click("残篇")
        // Deletes the work on the server while its page is still open, so the export that follows
        // asks for a work that no longer exists.
        runBlocking { app.repository.deleteWork(work.id) }
        rule.click("导出")
        rule.onAllNodes(hasText("导出"))[1].performClick()
        // The app shows the server's 404 as this message, with the status code included.
        rule.waitFor("服务器暂时无法处理请求（404）")
    }

    @Test
    fun practiceIsUploadedAndCommentedAndTheAuthorIsReportedAndBlocked() {
        openSomeoneElsesWork("临帖")
        // 2048 bytes counting from 0 to 255 over and over; the file only has to exist and upload.
        val photo = File(app.cacheDir, "practice.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        rule.type("练习说明（可留空）", "第一次临摹")
        rule.click("上传练习")
        // Answers the picker that the upload button launched. The new practice shows up once its
        // caption appears.
        pick(rule.activity, photo)
        rule.waitFor("第一次临摹")
        rule.click("发表")
        // An empty comment is posted first to check the refusal message before the real comment.
        rule.waitFor("评论不能为空")
        rule.type("评论", "好字")
        rule.click("发表")
        // Comments show as nickname：content, and 苏轼 is signUp's default nickname.
        rule.waitFor("苏轼：好字")
        rule.click("举报练习")
        rule.waitFor("举报已提交，我们会尽快处理")
        rule.click("屏蔽作者")
        // Blocking the author removes the work's title from the screen.
        gone("临帖")
        // The newest-first gallery the server returns for this user also leaves the blocked
        // author's work out.
        assertEquals(0, runBlocking { app.repository.gallery(hot = false) }.count { it.title == "临帖" })
    }
}
