/*
 * Checks that a first start with no stored session opens on the sign-in screen, showing the app
 * title and the email and password fields.
 */
package net.fenbezo.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : TestServer() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheSignInScreen() {
        rule.onNodeWithText("古诗摇一摇").assertIsDisplayed()
        rule.onNodeWithText("邮箱").assertIsDisplayed()
        rule.onNodeWithText("密码").assertIsDisplayed()
    }
}
