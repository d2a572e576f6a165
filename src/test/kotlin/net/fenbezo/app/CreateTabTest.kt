/*
 * Drives the Create tab through MainActivity's Compose UI on a tall 411 by 1500 dp screen, signing
 * up a fresh account at the start of each test. Tests type into fields found by their labels and
 * press buttons by their text. They then wait for a message, a field value or view-model state,
 * and sometimes read the result back through the repository. TestServer is steered to cut font
 * downloads or serve an incomplete voice model, while sensors, the microphone and started
 * activities come from Robolectric shadows.
 */
package net.fenbezo.app

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import net.fenbezo.app.data.CharacterStyleDto
import net.fenbezo.app.data.DevicePreferenceStore
import net.fenbezo.app.data.DeviceUiPreferences
import net.fenbezo.app.data.SenseVoiceManager
import net.fenbezo.app.ui.AppViewModel
import net.fenbezo.app.ui.parseCharacterStyles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/** The Create tab's jobs, from MainActivity against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1500dp")
class CreateTabTest : TestServer() {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<FenbezoApplication>()

    /**
     * Reads the editable text of the field whose label matches, or an empty string when the node
     * has none; onNodeWithText fails if no node, or more than one node, matches.
     */
    private fun field(label: String) =
        rule.onNodeWithText(label).fetchSemanticsNode().config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text.orEmpty()

    @Test
    fun writesSavesThenPublishesTheSameWork() {
        rule.signUp()
        rule.onNodeWithText("请使用语音、拍照或摇一摇选择诗文").assertIsDisplayed()
        // Saving with no poem is refused first. Once a poem is typed, the first save turns the
        // button into 保存修改, and later saves edit that same work.
        rule.onNodeWithText("保存作品").performClick()
        rule.waitFor("请先输入诗文")
        rule.type("标题", "习作")
        rule.type("诗文", "白日依山尽")
        rule.waitUntil { rule.onAllNodes(androidx.compose.ui.test.hasText("请使用语音、拍照或摇一摇选择诗文")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("保存作品").performClick()
        rule.waitFor("保存修改")
        rule.onNodeWithText("公开到广场", substring = true).performClick()
        rule.onNodeWithText("保存修改").performClick()
        val viewModel = ViewModelProvider(rule.activity)[AppViewModel::class.java]
        // Polls the view model until the edited work reads as public, before asking the repository
        // directly.
        rule.waitOnMain { viewModel.state.value.creatorEditing?.isPublic == true }
        val works = runBlocking { app.repository.works() }
        // A single work, titled and public, shows that the second save updated the work rather
        // than adding one.
        assertEquals(listOf("习作" to true), works.map { it.title to it.isPublic })
    }

    @Test
    fun poemsComeFromTheServerAndAnalysisOpensASearch() {
        rule.signUp()
        rule.onNodeWithText("获取诗文").performClick()
        rule.waitUntil { field("诗文").isNotEmpty() }
        rule.type("诗句或标题", "不存在的句子")
        rule.onNodeWithText("查找诗文").performClick()
        rule.waitFor("操作失败：没有找到匹配的诗文")
        // The search field is found by the text typed into it and is cleared before the second
        // search.
        rule.onNodeWithText("不存在的句子").performTextClearance()
        rule.type("诗句或标题", "疑是地上霜")
        rule.onNodeWithText("查找诗文").performClick()
        rule.waitUntil { field("标题") == "静夜思" }
        rule.onNodeWithText("赏析").performClick()
        rule.waitFor("五言绝句", substring = true)
        rule.onNodeWithText("搜索赏析").performClick()
        rule.waitOnMain { shadowOf(app).peekNextStartedActivity() != null }
        // Only the start of the opened address is checked; the query that follows is not.
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("https://www.baidu.com/s?wd="))
    }

    @Test
    fun aLongPressedCharacterKeepsItsOwnStyle() {
        rule.signUp()
        rule.type("诗文", "春眠")
        // The first node with a long-click action that is not a text field is taken as the
        // preview's first character, 春.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and !hasSetTextAction())[0].performTouchInput { longClick() }
        rule.waitFor("“春”的字体")
        // More than one node reads 动图; the test takes the last one.
        rule.onAllNodesWithText("动图").onLast().performClick()
        rule.onNodeWithText("保存作品").performClick()
        rule.waitFor("作品已保存")
        val styles = parseCharacterStyles(runBlocking { app.repository.works() }.single().characterStyles)
        // Only the pressed character, at index 0, carries a style; 眠 at index 1 has no entry.
        assertEquals(mapOf(0 to CharacterStyleDto("wangxizhi-kaijian", "GIF")), styles)
    }

    @Test
    fun shakingFillsAPoemAndLeftHandedMovesTheButtons() {
        // Written before sign-up, so the tabs open with the left-handed layout and the coin shake
        // sound.
        DevicePreferenceStore.save(app, DeviceUiPreferences(leftHanded = true, shakeSound = "COIN"))
        val sensors = app.getSystemService(SensorManager::class.java)!!
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        rule.signUp()
        val width = rule.onRoot().fetchSemanticsNode().size.width
        // Left-handed mode is checked by the 拍照 button ending in the left half of the root.
        assertTrue(rule.onNodeWithText("拍照").fetchSemanticsNode().boundsInRoot.right < width / 2)
        // A reading of 30, 0 and 9.8 has a magnitude of about 31.6 m/s², over three times gravity
        // alone.
        val shake = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), floatArrayOf(30f, 0f, 9.8f))
        shadowOf(sensors).sendSensorEventToListeners(shake.build())
        rule.waitUntil { field("诗文").isNotEmpty() }
    }

    @Test
    fun aFontDownloadCutShortIsFetchedAgain() {
        // Typefaces last as long as the process; forgetting them makes this test download its font.
        (Class.forName("net.fenbezo.app.ui.WorkPreviewKt").getDeclaredField("typefaceCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        rule.signUp()
        server.cutFontDownloads(1)
        // Two characters load the font twice: the first download fails, the second starts anew.
        rule.type("诗文", "春眠")
        val font = File(app.cacheDir, "fonts/wangxizhi-kaijian.ttf")
        // The downloaded font is expected to end with this asset's length, which a cut-short file
        // does not reach, so the poll keeps going until the second download completes.
        rule.waitOnMain { font.length() == File("src/main/assets/fonts/XuanZongTi-v0.1.otf").length() }
    }

    @Test
    fun reciteTestFinishesWhenTheBlanksAreRight() {
        rule.signUp()
        rule.type("诗文", "春眠")
        rule.onNodeWithText("背诵测试").performClick()
        rule.waitFor("填写空缺诗句")
        // Two characters make one blank of both.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("春眠")
        rule.waitFor("全部正确")
    }

    @Test
    fun aPickedPhotoIsReadAndItsPoemFound() {
        val photo = File(app.cacheDir, "page.png")
        // A white 1400 by 360 image is drawn with the two lines of 静夜思 in black at 48 points, on
        // baselines 120 and 220, and becomes the picked photo.
        val image = BufferedImage(1400, 360, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, 1400, 360)
            color = Color.BLACK
            font = Font.createFont(Font.TRUETYPE_FONT, File("src/main/assets/fonts/XuanZongTi-v0.1.otf")).deriveFont(48f)
            drawString("床前明月光，疑是地上霜。", 40, 120)
            drawString("举头望明月，低头思故乡。", 40, 220)
        }
        ImageIO.write(image, "png", photo)
        rule.signUp()
        rule.onNodeWithText("相册").performClick()
        pick(rule.activity, photo)
        // Reading the photo and matching the poem can take a while, so this wait allows 30
        // seconds.
        rule.waitUntil(30_000) { field("标题") == "静夜思" }
    }

    @Test
    fun voiceDownloadsAndInstallsTheModelThenShowsTheRecognizerAnswer() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The device's microphone: 2048 samples of silence every 20 ms, as a real recorder blocks.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(20)
                return size
            }
        })
        rule.signUp()
        // Presses the button, holds it for 600 ms of real time and releases it, so the silent
        // source above is recorded.
        fun holdToSpeak() {
            rule.onNodeWithText("按住说话").performTouchInput { down(center) }
            Thread.sleep(600)
            rule.onNodeWithText("按住说话").performTouchInput { up() }
        }
        // An archive without the model is refused, and the next try downloads the archive anew.
        server.modelArchiveComplete = false
        try {
            holdToSpeak()
            rule.waitFor("下载的语音模型不完整，请重试", millis = 60_000)
        } finally {
            server.modelArchiveComplete = true
        }
        holdToSpeak()
        // Silent input yields no words, so this is the expected answer; the long wait covers
        // downloading and installing the model.
        rule.waitFor("没有识别到文字，请重试或直接输入", millis = 120_000)
        assertEquals(100, SenseVoiceManager.modelState(app).progress)
        assertTrue(File(app.filesDir, "sensevoice-small-int8/model.int8.onnx").length() > 230_000_000L)
    }
}
