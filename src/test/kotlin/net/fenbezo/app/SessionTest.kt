/*
 * Runs the session flows as a user would, through MainActivity's forms against TestServer. JUnit
 * makes a new instance for every test, so each test gets its own address. Registration goes
 * through the form with later set to false, after which tests press 稍后 or 继续下载 themselves. The
 * checks cover the kept address after sign-out, session restore in a new activity, the 401 message
 * on a bad password or refused refresh, and resuming an update download.
 */
package net.fenbezo.app

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start, sign-in, register, sign-out, refresh and update, as a user runs them from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SessionTest : TestServer() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<FenbezoApplication>()
    private val email = newEmail()

    private fun waitFor(text: String) = rule.waitFor(text)

    private fun registerThroughTheForm() = rule.signUp(email, later = false)

    @Test
    fun registerOpensTheTabsAndSignOutKeepsTheEmail() {
        registerThroughTheForm()
        rule.onNodeWithText("稍后").performClick()
        rule.onNodeWithText("我的").performClick()
        rule.onAllNodesWithText("苏轼")[0].assertIsDisplayed()
        rule.onNodeWithText("退出登录").performScrollTo().performClick()
        waitFor("没有账号？注册")
        // Signing out keeps the address in the email field even though the session is gone.
        rule.onNodeWithText("邮箱").assertTextContains(email)
        assertEquals(false, app.repository.hasSession())
    }

    @Test
    fun aStoredSessionIsRestoredOnTheNextStart() {
        registerThroughTheForm()
        // Destroying the first activity and launching a new one shows the tabs straight away, from
        // the stored session.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("发现新版本 1.0.0")
            rule.onNodeWithText("作品").assertIsDisplayed()
        }
    }

    @Test
    fun emptyFieldsAndWrongPasswordsShowMessages() {
        rule.onNodeWithText("登录").performClick()
        waitFor("请填写邮箱和密码")
        runBlocking { app.repository.register(email, "secret1", "甲"); app.repository.logout() }
        rule.type("邮箱", email)
        rule.type("密码", "wrong-pass")
        rule.onNodeWithText("登录").performClick()
        // A wrong password is expected to show the same message as an expired sign-in.
        waitFor("登录已失效，请重新登录")
    }

    @Test
    fun refusedRefreshReturnsToSignInWithThe401Message() {
        registerThroughTheForm()
        server.expireAccessTokens(refresh = true)
        rule.onNodeWithText("稍后").performClick()
        val viewModel = androidx.lifecycle.ViewModelProvider(rule.activity)[net.fenbezo.app.ui.AppViewModel::class.java]
        // checkUpdate runs on the UI thread; its request meets the refused refresh and sends the
        // user back to sign-in.
        rule.runOnUiThread { viewModel.checkUpdate(app.packageName) }
        waitFor("没有账号？注册")
        waitFor("登录已失效，请重新登录")
    }

    @Test
    fun updateResumesAPartialDownloadAndOpensTheInstaller() {
        val partial = File(app.filesDir, "updates/fenbezo-33.apk")
        partial.parentFile!!.mkdirs()
        // A 1000-byte partial file at the update path must be continued, ending at 300,000 bytes.
        partial.writeBytes(ByteArray(1000))
        registerThroughTheForm()
        rule.onNodeWithText("继续下载").performClick()
        waitFor("更新包已校验，正在打开系统安装器")
        assertEquals(300_000L, partial.length())
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer is opened with a FileProvider content address for the same file.
        assertEquals("content://net.fenbezo.app.fileprovider/updates/fenbezo-33.apk", installer.data.toString())
    }
}
