/*
 * Drives the Profile tab through MainActivity on a tall 411 by 2600 dp screen. It covers profile
 * fields and avatar, password change and account deletion, notifications, membership and theme,
 * imported fonts, and preferences kept on the device. Most tests begin from openProfile with a
 * fresh account. The notification test instead prepares two accounts through the repository and
 * signs in through the form, and the font test raises membership on the server partway through.
 */
package net.fenbezo.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import net.fenbezo.app.data.DevicePreferenceStore
import net.fenbezo.app.data.WallpaperStore
import net.fenbezo.app.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Profile tab's jobs, from MainActivity against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class ProfileTest : TestServer() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<FenbezoApplication>()

    /**
     * Signs up, opens 我的 and waits for the all-zero counts a new account shows; the address is
     * returned for later server calls.
     */
    private fun openProfile(): String {
        val email = rule.signUp()
        rule.click("我的")
        rule.waitFor("作品 0 · 公开 0 · 粉丝 0 · 关注 0")
        return email
    }

    @Test
    fun profileFieldsAndAvatarAreSaved() {
        openProfile()
        rule.onNodeWithText("昵称").performTextClearance()
        rule.click("保存资料")
        rule.waitFor("昵称不能为空")
        rule.type("昵称", "东坡")
        rule.type("所在地", "眉州")
        rule.click("保存资料")
        rule.waitFor("资料已保存")
        rule.click("更换头像")
        // The avatar is 512 bytes counting 0 to 255 twice as signed bytes; it is not a real JPEG,
        // yet the upload is expected to succeed.
        pick(rule.activity, File(app.cacheDir, "face.jpg").apply { writeBytes(ByteArray(512) { it.toByte() }) })
        rule.waitFor("头像已更新")
        val me = runBlocking { app.repository.restoreSession() }
        // The server is expected to report a local address's region as 本机.
        assertEquals(listOf("东坡", "眉州", "本机"), listOf(me.nickname, me.location, me.ipRegion))
        assertNotNull(me.avatarUrl)
    }

    @Test
    fun passwordsAreCheckedAndTheAccountDeleted() {
        openProfile()
        rule.type("当前密码", "wrong-pass")
        rule.type("新密码", "another1")
        rule.click("修改密码")
        // A wrong current password shows the general bad-request message.
        rule.waitFor("提交内容有误，请检查后重试")
        rule.onNodeWithText("当前密码").performTextClearance()
        rule.type("当前密码", "secret1")
        rule.click("修改密码")
        rule.waitFor("密码已修改")
        // The field still holds secret1, which the change just replaced, so deletion is refused
        // until the new password is typed.
        rule.click("注销账号")
        rule.waitFor("提交内容有误，请检查后重试")
        rule.onNodeWithText("当前密码").performTextClearance()
        rule.type("当前密码", "another1")
        rule.click("注销账号")
        rule.waitFor("没有账号？注册")
    }

    @Test
    fun aFavouriteOfMyWorkArrivesAsANotificationAndIsRead() {
        val email = newEmail()
        // The owner publishes a work, a second account favourites it by its share slug, and both
        // sign out, so the form signs the owner in afresh.
        runBlocking {
            app.repository.register(email, "secret1", "王维")
            val work = app.repository.setPublished(app.repository.createWork("相思", "红豆生南国", "wangxizhi-kaijian", "FONT", "").id, true)
            app.repository.logout()
            app.repository.register(newEmail(), "secret1", "裴迪")
            app.repository.addFavorite(work.shareSlug)
            app.repository.logout()
        }
        rule.type("邮箱", email)
        rule.type("密码", "secret1")
        rule.click("登录")
        // A dialog offering 稍后 follows sign-in and is dismissed before the tabs are used.
        rule.waitFor("稍后")
        rule.click("稍后")
        rule.click("我的")
        rule.waitFor("未读 · 作品被收藏")
        rule.click("未读 · 作品被收藏")
        // Opening the notification marks it read.
        rule.waitFor("已读 · 作品被收藏")
    }

    @Test
    fun membershipOpensItsPageAndTheChosenThemeIsSaved() {
        openProfile()
        rule.waitFor("免费用户（FREE）")
        rule.click("开通会员")
        rule.waitOnMain { shadowOf(app).peekNextStartedActivity() != null }
        // Only the plan parameter of the opened address is checked.
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.contains("pay/checkout?plan=MEMBER"))
        rule.click("设置")
        rule.onNodeWithText("兰亭体（MEMBER）").assertExists()
        rule.click("墨夜")
        rule.click("保存设置")
        rule.waitFor("设置已保存")
        val viewModel = ViewModelProvider(rule.activity)[AppViewModel::class.java]
        // The theme labelled 墨夜 is stored under the id ink-night.
        assertEquals("ink-night", viewModel.state.value.settings!!.selectedTheme)
    }

    @Test
    fun localFontsNeedAMembershipAndReachTheCreateTab() {
        val email = openProfile()
        val font = File(app.cacheDir, "brush.ttf").apply { writeBytes(File("src/main/assets/fonts/XuanZongTi-v0.1.otf").readBytes()) }
        rule.click("导入 TTF/OTF 字体")
        pick(rule.activity, font)
        rule.waitFor("操作失败：自定义字体为会员功能")
        // Membership changes on the server only; the tab is expected to show the new level after
        // going to 创作 and back.
        server.setMembership(email, "MEMBER")
        rule.click("创作")
        rule.click("我的")
        rule.waitFor("会员（MEMBER）")
        rule.click("导入 TTF/OTF 字体")
        pick(rule.activity, font)
        rule.waitFor("已导入字体：", substring = true)
        rule.click("创作")
        // The imported font appears on the Create tab under 我的字体, and deleting it in 我的 removes
        // that entry.
        rule.waitFor("我的字体")
        rule.click("我的")
        rule.click("删除")
        rule.waitUntil { rule.onAllNodes(hasText("我的字体")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun wallpaperLeftHandedAndShakeSoundAreKeptOnTheDevice() {
        openProfile()
        rule.click("选择壁纸")
        pick(rule.activity, File(app.cacheDir, "paper.jpg").apply { writeBytes(ByteArray(1024)) })
        rule.waitOnMain { WallpaperStore.path(app) != null }
        rule.click("清除壁纸")
        // Clearing is checked right away, with no wait.
        assertNull(WallpaperStore.path(app))
        rule.click("左手模式")
        rule.onAllNodesWithText("硬币").onLast().performClick()
        rule.waitOnMain { DevicePreferenceStore.load(app).shakeSound == "COIN" && DevicePreferenceStore.load(app).leftHanded }
        // A device with no voice model shows it as not downloaded at 0%.
        rule.waitFor("语音模型：未下载（0%）", substring = true)
        rule.onNodeWithText("隐私选项").assertDoesNotExist()
    }
}
