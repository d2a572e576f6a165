/*
 * Starts the app under Robolectric the way a device would, waits for the first screen to settle,
 * then prints the activity title and every text on that screen in tree order and saves the window
 * as a PNG.
 */
package net.fenbezo.app

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -B -q test -Dtest=StartApp`), not a test: Robolectric plays
 * the device, creating FenbezoApplication and launching MainActivity from the manifest as Android
 * does, against the replacement server started in-process (TestServer); this prints the texts of
 * the first screen and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : TestServer() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Lets the first composition and any pending main-thread work finish, so the printed texts
        // and the screenshot show the same settled screen.
        rule.waitForIdle()
        println("== ${rule.activity.title} ==")
        // The unmerged tree keeps each text node separate, so a button's label and the texts
        // around it print as their own lines instead of being merged into one.
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
        // The folder comes from the screenshot.dir system property and falls back to target,
        // resolved against the working directory.
        val out = File(System.getProperty("screenshot.dir", "target"), "start-screen.png")
        // drawToBitmap renders the whole decor view into a bitmap; PNG is lossless, so the quality
        // argument 100 has no effect.
        out.outputStream().use { rule.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
    }

    /**
     * Walks the tree depth-first, visiting each node before its children: first the node's Text
     * values joined by spaces, then its editable text in brackets, then its children's lines in
     * order. A node with neither adds no line, so a field labelled 邮箱 that holds abc gives 邮箱
     * followed by [abc].
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" },
        ) + node.children.flatMap(::texts)
}
