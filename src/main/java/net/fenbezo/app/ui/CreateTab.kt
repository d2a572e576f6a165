/*
 * Builds the Create tab: title and poem fields, a live preview whose long-pressed characters can
 * each get their own font or GIF mode, font and mode chips, and actions that fetch, match,
 * recognise, analyse or test a poem before it is saved. The work's content lives in AppUiState and
 * changes only through viewModel.editCreator, while the tab's own inputs, test state and voice
 * status stay in Compose state. A photo, a gallery image or held-down speech each ends as text
 * passed to the view model's poem matching. Shaking the phone asks for a random poem.
 */
package net.fenbezo.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import kotlin.math.sqrt
import kotlinx.coroutines.launch
import net.fenbezo.app.data.CharacterStyleDto
import net.fenbezo.app.data.DevicePreferenceStore
import net.fenbezo.app.data.FontPolicy
import net.fenbezo.app.data.LocalFontStore
import net.fenbezo.app.data.SenseVoiceManager
import net.fenbezo.app.data.UserSettingsDto

/** The user's enabled server fonts (with the bundled one), then the enabled local fonts: id to label. */
internal fun creatorFonts(context: Context, settings: UserSettingsDto?): List<Pair<String, String>> {
    // The enabled local ids are read once and used as a set for the filter below.
    val enabledLocal = LocalFontStore.enabledIds(context)
    // Server fonts must be both enabled and available; local fonts must have their id in the
    // enabled set. Example: two usable server fonts and one enabled local font give three chips,
    // the server ones first.
    return FontPolicy.withBundledFonts(settings?.fonts.orEmpty()).filter { it.enabled && it.available }.map { it.id to it.label } +
        LocalFontStore.list(context).filter { it.id in enabledLocal }.map { it.id to it.label }
}

@Composable
fun CreateTab(state: AppUiState, viewModel: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loaded once when the tab enters composition, so shake sound and handedness changed elsewhere
    // apply only after the tab is composed again.
    val preferences = remember { DevicePreferenceStore.load(context) }
    val voice = remember { SenseVoiceManager(context) }
    // Recomputed only when settings change, so a local font enabled meanwhile shows only after the
    // next settings change or recomposition from scratch.
    val fonts = remember(state.settings) { creatorFonts(context, state.settings) }
    var requirement by rememberSaveable { mutableStateOf("") }
    var query by rememberSaveable { mutableStateOf("") }
    // Holds the long-pressed character's index and text while the style dialog is open; null keeps
    // the dialog closed.
    var styling by remember { mutableStateOf<Pair<Int, String>?>(null) }
    var testing by rememberSaveable { mutableStateOf(false) }
    // Bumped to ask PoemTestPanel for a new question; saved, like testing, so a rotation keeps the
    // open test.
    var generation by rememberSaveable { mutableIntStateOf(0) }
    var voiceStatus by remember { mutableStateOf("") }
    // A font the user can no longer pick gives way to the default one.
    LaunchedEffect(fonts) {
        val ids = fonts.map { it.first }
        // Waits for settings, since before they load the list holds only bundled and local fonts
        // and a server font would wrongly look missing.
        if (state.settings != null && state.creatorFont !in ids) {
            // Order of choice: the local default font, then the server default if it can be
            // picked, then the built-in form of the current font.
            val next = LocalFontStore.defaultId(context) ?: state.settings.defaultFont.takeIf { it in ids }
            viewModel.editCreator { copy(creatorFont = next ?: FontPolicy.normalizeBuiltIn(creatorFont)) }
        }
    }
    // Each shake plays the chosen sound and asks for a random poem, since an empty requirement
    // means no wish.
    ShakeEffect {
        ShakeSounds.play(context, preferences.shakeSound)
        viewModel.fillPoem("")
    }
    // Every photo goes to the same cache file, so each new picture overwrites the last; the
    // provider authority is the package name plus ".fileprovider".
    val photoUri by lazy {
        val file = File(context.cacheDir, "photos/photo.jpg").apply { parentFile?.mkdirs() }
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    }
    // taken is true only when the camera saved the picture, so a cancelled shot starts no OCR.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) viewModel.recognizePhoto(context, photoUri)
    }
    // Asked only when the camera permission is missing; a grant goes straight on to taking the
    // photo.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) takePhoto.launch(photoUri) else viewModel.showMessage("需要相机权限才能拍照识别")
    }
    // The picker gives null when the user backs out, and then nothing runs.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.recognizePhoto(context, it) }
    }
    // A grant does not start recording; the user has to press again, as the status text asks.
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        voiceStatus = if (granted) "请按住说话" else "需要麦克风权限才能语音识别"
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(state.creatorTitle, { viewModel.editCreator { copy(creatorTitle = it) } }, Modifier.fillMaxWidth(), label = { Text("标题") }, singleLine = true)
        OutlinedTextField(state.creatorText, { viewModel.editCreator { copy(creatorText = it) } }, Modifier.fillMaxWidth(), label = { Text("诗文") }, minLines = 3)
        Surface(Modifier.fillMaxWidth().height(300.dp), color = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f), shape = MaterialTheme.shapes.medium) {
            WorkPreview(
                state.creatorText, state.creatorFont, state.creatorMode, Modifier.fillMaxSize(),
                characterStyles = state.creatorStyles, onCharacterLongPress = { index, character -> styling = index to character },
            )
        }
        state.poemAnalysis?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            fonts.forEach { (id, label) ->
                FilterChip(state.creatorFont == id, { viewModel.editCreator { copy(creatorFont = id) } }, { Text(label) })
            }
            listOf("FONT" to "字体", "GIF" to "动图").forEach { (mode, label) ->
                FilterChip(state.creatorMode == mode, { viewModel.editCreator { copy(creatorMode = mode) } }, { Text(label) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(requirement, { requirement = it }, Modifier.weight(1f), label = { Text("想要的诗（可留空）") }, singleLine = true)
            // An empty requirement asks for a random poem, any other text for a generated one.
            TextButton(onClick = { viewModel.fillPoem(requirement) }) { Text("获取诗文") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(query, { query = it }, Modifier.weight(1f), label = { Text("诗句或标题") }, singleLine = true)
            TextButton(onClick = { viewModel.matchPoem(query) }) { Text("查找诗文") }
        }
        // Left-handed users get the action buttons on the left, within reach of the thumb.
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = if (preferences.leftHanded) Alignment.Start else Alignment.End,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            OutlinedButton(onClick = {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) takePhoto.launch(photoUri)
                else cameraPermission.launch(Manifest.permission.CAMERA)
            }) { Text("拍照") }
            OutlinedButton(onClick = { pickPhoto.launch("image/*") }) { Text("相册") }
            Surface(
                Modifier.pointerInput(Unit) {
                    // onPress covers the whole press: recording starts on touch, and
                    // tryAwaitRelease tells a normal release, which leads to recognition, from a
                    // cancelled gesture, which drops the recording.
                    detectTapGestures(onPress = {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                            return@detectTapGestures
                        }
                        voice.startRecording().onFailure { voiceStatus = it.message.orEmpty() }.getOrNull() ?: return@detectTapGestures
                        voiceStatus = "正在聆听，松开后识别"
                        if (!tryAwaitRelease()) {
                            voice.cancelRecording()
                            voiceStatus = "已取消录音"
                            return@detectTapGestures
                        }
                        scope.launch {
                            voice.stopAndRecognize { voiceStatus = it }
                                .onSuccess { voiceStatus = "识别结果：$it"; viewModel.matchPoem(it) }
                                .onFailure { voiceStatus = it.message ?: "语音识别失败" }
                        }
                    })
                },
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.secondary,
            ) { Text("按住说话", Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSecondary) }
            OutlinedButton(onClick = viewModel::analyzePoem) { Text("赏析") }
            OutlinedButton(onClick = {
                scope.launch {
                    // The title and text are read when the button is pressed; resolveUrl suspends,
                    // so it runs in the scope before the browser opens.
                    val url = PoemAnalysisSearch.resolveUrl(state.creatorTitle, state.creatorText)
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }) { Text("搜索赏析") }
            // Starting a test also bumps generation, so a fresh question appears instead of the
            // last one.
            OutlinedButton(onClick = { testing = true; generation++ }) { Text("背诵测试") }
        }
        if (voiceStatus.isNotBlank()) Text(voiceStatus, style = MaterialTheme.typography.bodySmall)
        if (testing) {
            PoemTestPanel(state.creatorText, state.creatorFont, state.creatorMode, state.creatorStyles, generation) { testing = false }
            TextButton(onClick = { generation++ }) { Text("换一题") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier.weight(1f).toggleable(state.creatorPublic) { viewModel.editCreator { copy(creatorPublic = it) } },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Switch(state.creatorPublic, null)
                Text(" 公开到广场")
            }
            Button(onClick = viewModel::saveWork) { Text(if (state.creatorEditing == null) "保存作品" else "保存修改") }
        }
    }

    styling?.let { (index, character) ->
        AlertDialog(
            onDismissRequest = { styling = null },
            title = { Text("“$character”的字体") },
            text = {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    (fonts.map { (id, label) -> Triple(id, "FONT", label) } + Triple(state.creatorFont, "GIF", "动图")).forEach { (id, mode, label) ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CharacterPreview(character, id, mode)
                            TextButton(onClick = {
                                viewModel.editCreator { copy(creatorStyles = creatorStyles + (index to CharacterStyleDto(id, mode))) }
                                styling = null
                            }) { Text(label) }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.editCreator { copy(creatorStyles = creatorStyles - index) }
                    styling = null
                }) { Text("恢复默认") }
            },
        )
    }
}

/** Calls onShake when the phone is shaken (over 2.2 g), at most once every 1.2 s. */
@Composable
private fun ShakeEffect(onShake: () -> Unit) {
    val context = LocalContext.current
    // The listener calls the newest onShake through this state, so a new lambda does not
    // re-register the sensor.
    val current by rememberUpdatedState(onShake)
    DisposableEffect(Unit) {
        val manager = context.getSystemService(SensorManager::class.java)
        // Half of Long.MIN_VALUE keeps now - last from overflowing, so the first strong shake
        // already passes the 1.2 s gap.
        var last = Long.MIN_VALUE / 2
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // The first three values are acceleration along x, y and z in m/s², gravity
                // included.
                val (x, y, z) = event.values
                val now = SystemClock.elapsedRealtime()
                // Example: a reading of (20, 10, 5) has magnitude √525 ≈ 22.9 m/s², about 2.34 g,
                // so it fires; a phone at rest reads about 1 g.
                if (sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH > 2.2f && now - last > 1_200) {
                    last = now
                    current()
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // With no sensor service or no accelerometer nothing registers and onShake never fires.
        manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { manager.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI) }
        // The listener is removed when the tab leaves composition, so shakes elsewhere fetch no
        // poem.
        onDispose { manager?.unregisterListener(listener) }
    }
}
