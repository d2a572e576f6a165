/*
 * Provides the base class and helpers shared by the Robolectric UI tests. The companion starts one
 * StubServer the first time it is read and publishes its URL as the fenbezo.apiBaseUrl system
 * property, and a @Before hook empties FileProvider's folder cache before each test. The top-level
 * ComposeTestRule extensions find screens by their visible text and poll for up to ten seconds by
 * default. click, type and signUp need each text to match exactly one node. signUp returns only
 * once the update offer has appeared.
 */
package net.fenbezo.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import net.fenbezo.stubserver.StubServer
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf

/**
 * Starts the replacement server in-process, once per Robolectric sandbox, and points
 * BuildConfig.API_BASE_URL at it. Test classes extend this so that @BeforeClass runs before the
 * app's first class reads the setting.
 */
abstract class TestServer {
    /** FileProvider keeps each authority's folders for the process; Robolectric gives each test new ones. */
    @Before
    fun forgetFileProviderFolders() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    companion object {
        /**
         * Null until server is first read and set only by its getter, so every later read returns
         * the same running server.
         */
        private var started: StubServer? = null

        /**
         * On the first read this starts the server and sets the property before storing it. Every
         * later read skips both steps and returns the stored instance.
         */
        val server: StubServer
            get() = started ?: StubServer().start().also {
                // Must be set before the app first reads its base URL, which is why startServer
                // reads this in @BeforeClass rather than inside a test.
                System.setProperty("fenbezo.apiBaseUrl", it.baseUrl)
                started = it
            }

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server
        }
    }
}

/**
 * nanoTime makes each address different within a run, so repeated sign-ups never run into the
 * server's 409 for an email that is already registered.
 */
fun newEmail() = "user${System.nanoTime()}@example.com"

/**
 * Polls until at least one node in the merged tree has the text, matched exactly unless substring
 * is true. waitUntil throws ComposeTimeoutException once millis have passed.
 */
fun ComposeTestRule.waitFor(text: String, substring: Boolean = false, millis: Long = 10_000) =
    waitUntil(millis) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Answers the next GetContent the activity started with a file, as a picker would. */
fun pick(activity: Activity, file: File) = shadowOf(activity).run {
    // Takes the next start-for-result that Robolectric recorded and answers it with RESULT_OK and
    // a file: URI. The picker must already have been launched, or there is no recorded start to
    // answer.
    receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** For conditions that query no node: those do not idle the main looper by themselves. */
fun ComposeTestRule.waitOnMain(millis: Long = 10_000, condition: () -> Boolean) =
    waitUntil(millis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/**
 * onNodeWithText expects exactly one match, so two nodes with the same text make the click fail;
 * the export test picks by index for that reason.
 */
fun ComposeTestRule.click(text: String) = onNodeWithText(text).performClick()

fun ComposeTestRule.type(label: String, value: String) = onNodeWithText(label).performTextInput(value)

/** Registers a new user through the sign-in screen and closes the update offer that follows. */
fun ComposeTestRule.signUp(email: String = newEmail(), nickname: String = "苏轼", later: Boolean = true): String {
    // Starts from the sign-in screen: this link switches it to registration, then the three fields
    // are filled by their labels.
    onNodeWithText("没有账号？注册").performClick()
    type("邮箱", email)
    type("密码", "secret1")
    type("昵称", nickname)
    // Text is matched exactly, so the link above, whose text only contains 注册, does not match.
    onNodeWithText("注册").performClick()
    // Registration counts as done when the offer for version 1.0.0 appears. With later set to
    // false the offer stays open for the caller to handle.
    waitFor("发现新版本 1.0.0")
    if (later) onNodeWithText("稍后").performClick()
    // Returns the address actually used, so a caller that took the generated default still knows
    // it.
    return email
}
