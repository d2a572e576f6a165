/*
 * Shows a fill-in-the-blank exercise built from a poem's text. Each blank is an underlined text
 * field with a hold-to-talk microphone that records through SenseVoiceManager and writes the
 * recognized text into that blank. Answers live in a state map keyed by blank id, and the panel
 * counts as complete once every blank's normalized input equals its normalized answer. At that
 * point a success sound plays and the fields give way to a WorkPreview of the full text. Voice
 * input runs in a fixed order: a permission check, startRecording on press, then stopAndRecognize
 * on release or cancelRecording on an aborted press, with activeVoiceBlank and voiceBusy allowing
 * only one recording or recognition at a time.
 */
package net.fenbezo.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import net.fenbezo.app.R
import net.fenbezo.app.data.CharacterStyleDto
import net.fenbezo.app.data.SenseVoiceManager

/**
 * generation is added to the cloze seed and is a remember key, so changing it draws new blanks for
 * the same text and resets every per-exercise state keyed on the exercise.
 */
@Composable
fun PoemTestPanel(
    text: String,
    fontType: String,
    renderMode: String,
    characterStyles: Map<Int, CharacterStyleDto>,
    generation: Int,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // Not keyed on anything, so one manager instance survives exercise changes for as long as the
    // panel stays composed.
    val senseVoice = remember { SenseVoiceManager(context) }
    val scope = rememberCoroutineScope()
    // The seed mixes System.nanoTime() with generation, so a rebuilt exercise differs from the
    // last one; remembering it keeps recomposition from reshuffling the blanks.
    val exercise = remember(text, generation) {
        createPoemCloze(text, System.nanoTime() + generation)
    }
    // Keyed on exercise, so a new exercise starts with every blank empty and no stale ids from the
    // previous one.
    val inputs = remember(exercise) { mutableStateMapOf<Int, String>() }
    // Holds the id of the blank currently recording, or null when none is; voiceBusy is true while
    // a recognition coroutine is running.
    var activeVoiceBlank by remember(exercise) { mutableStateOf<Int?>(null) }
    var voiceBusy by remember(exercise) { mutableStateOf(false) }
    // An empty value hides the status line at the bottom of the panel.
    var voiceAction by remember(exercise) { mutableStateOf("") }
    // Read once on first composition; after that only the permission launcher's callback updates
    // it.
    var hasMicrophonePermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    val microphonePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasMicrophonePermission = granted
        voiceAction = if (granted) "麦克风权限已开启，请按住空白右侧麦克风" else {
            "需要麦克风权限才能离线识别"
        }
    }
    // Ignored while recognition runs or any blank is recording. Without permission it only
    // requests it and records nothing, so the user must press again after granting.
    // activeVoiceBlank is set only when startRecording succeeds, so after a failed start the
    // matching release does nothing.
    val startVoiceInput: (Int) -> Unit = { blankId ->
        if (!voiceBusy && activeVoiceBlank == null) {
            if (!hasMicrophonePermission) {
                microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            } else {
                senseVoice.startRecording().onSuccess {
                    activeVoiceBlank = blankId
                    voiceAction = "正在聆听，松开后离线识别"
                }.onFailure { error ->
                    voiceAction = error.message ?: "录音启动失败"
                }
            }
        }
    }
    // Acts only for the blank that owns the recording. activeVoiceBlank is cleared and voiceBusy
    // is set before the coroutine starts, so no new press can begin until the result arrives.
    val finishVoiceInput: (Int) -> Unit = { blankId ->
        if (activeVoiceBlank == blankId) {
            activeVoiceBlank = null
            voiceBusy = true
            scope.launch {
                // The status callback streams progress text from the recognizer straight into the
                // status line.
                senseVoice.stopAndRecognize(
                    { status -> voiceAction = status }
                ).onSuccess { result ->
                    inputs[blankId] = result
                    voiceAction = "已填入识别结果"
                }.onFailure { error ->
                    voiceAction = error.message ?: "离线语音识别失败"
                }
                // Placed after the onSuccess/onFailure chain, so the busy flag clears on both
                // outcomes.
                voiceBusy = false
            }
        }
    }
    // An exercise with no answers never counts as complete. A blank with no entry compares as an
    // empty string, and both sides go through normalizePoemAnswer before comparison.
    val complete = exercise.answers.isNotEmpty() && exercise.answers.all { (blankId, answer) ->
        normalizePoemAnswer(inputs[blankId].orEmpty()) == normalizePoemAnswer(answer)
    }
    // Keyed on complete, so the sound plays on each change from incomplete to complete, including
    // after an edit breaks and then restores a correct answer.
    LaunchedEffect(complete) {
        if (complete) {
            // create can return null, and then no sound plays.
            val player = MediaPlayer.create(context.applicationContext, R.raw.fill_success)
            if (player != null) {
                player.setOnCompletionListener { it.release() }
                // Returning true marks the error as handled, so the completion listener does not
                // also fire and release the player a second time.
                player.setOnErrorListener { mp, _, _ ->
                    mp.release()
                    true
                }
                player.start()
            }
        }
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (complete) "全部正确" else "填写空缺诗句",
                    color = if (complete) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    style = MaterialTheme.typography.titleSmall
                )
                TextButton(onClick = onClose) {
                    Text("关闭")
                }
            }
            // Once everything is correct, the input fields and status line are replaced by the
            // rendered work.
            if (complete) {
                WorkPreview(
                    text,
                    fontType,
                    renderMode,
                    Modifier
                        .fillMaxWidth()
                        .height(260.dp),
                    100,
                    76.dp,
                    characterStyles
                )
            } else {
                // Each poem line gets its own centered FlowRow, so a long line wraps without
                // merging into the next one.
                exercise.lines.forEach { line ->
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalArrangement = Arrangement.Center,
                        itemVerticalAlignment = Alignment.CenterVertically
                    ) {
                        line.forEach { segment ->
                            if (segment.blankId == null) {
                                Text(text = segment.text, fontSize = 20.sp)
                            } else {
                                // Width scales with the normalized answer length at 30 dp per
                                // character, clamped to between 72 and 260. For example, 4
                                // characters give 120 dp, 2 give 60 raised to 72, and 10 give 300
                                // cut to 260.
                                val answerLength = normalizePoemAnswer(segment.text).length
                                val blankWidth = (answerLength * 30).coerceIn(72, 260).dp
                                Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Typing writes directly into inputs, and complete is
                                    // recomputed on the next recomposition.
                                    BasicTextField(
                                        value = inputs[segment.blankId].orEmpty(),
                                        onValueChange = { inputs[segment.blankId] = it },
                                        modifier = Modifier
                                            .width(blankWidth)
                                            .padding(horizontal = 3.dp, vertical = 2.dp)
                                            .drawBehind {
                                                // Draws the underline along the bottom edge of the
                                                // field as the visible blank marker.
                                                drawLine(
                                                    color = Color.Gray,
                                                    start = Offset(0f, size.height),
                                                    end = Offset(size.width, size.height),
                                                    strokeWidth = 2f
                                                )
                                            },
                                        textStyle = TextStyle(
                                            color = MaterialTheme.colorScheme.onSurface,
                                            fontSize = 20.sp,
                                            textAlign = TextAlign.Center
                                        ),
                                        singleLine = true
                                    )
                                    // Keying on voiceBusy restarts gesture handling when
                                    // recognition starts or ends. While busy, the block returns at
                                    // once, so the microphone ignores presses until the result is
                                    // in.
                                    Box(
                                        modifier = Modifier
                                            .size(32.dp)
                                            .pointerInput(
                                                segment.blankId,
                                                voiceBusy
                                            ) {
                                                if (voiceBusy) return@pointerInput
                                                // Hold to record; release to recognize, an aborted press cancels.
                                                detectTapGestures(
                                                    onPress = {
                                                        startVoiceInput(segment.blankId)
                                                        val released = try {
                                                            // Returns false when the press ends without a normal
                                                            // release, which sends control to the cancel branch
                                                            // below.
                                                            tryAwaitRelease()
                                                        } catch (cancelled: CancellationException) {
                                                            // The panel left composition mid-press:
                                                            // the recording stops with it.
                                                            if (activeVoiceBlank == segment.blankId) senseVoice.cancelRecording()
                                                            // Rethrown so coroutine cancellation still
                                                            // propagates after the recording is stopped.
                                                            throw cancelled
                                                        }
                                                        if (released) {
                                                            // A normal release hands the recording to
                                                            // recognition for this blank.
                                                            finishVoiceInput(segment.blankId)
                                                        } else if (activeVoiceBlank == segment.blankId) {
                                                            // Only the blank that owns the recording cancels it
                                                            // and clears the active state, so an aborted press
                                                            // on another blank leaves the recording alone.
                                                            senseVoice.cancelRecording()
                                                            activeVoiceBlank = null
                                                            voiceAction = "已取消录音"
                                                        }
                                                    }
                                                )
                                            },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // Tinted with the primary color while this blank is
                                        // recording.
                                        Icon(
                                            imageVector = Icons.Default.Mic,
                                            contentDescription = "按住离线语音填写",
                                            tint = if (activeVoiceBlank == segment.blankId) {
                                                MaterialTheme.colorScheme.primary
                                            } else {
                                                MaterialTheme.colorScheme.onSurfaceVariant
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // Shown only while the exercise is incomplete and there is status text to display.
                if (voiceAction.isNotBlank()) {
                    Text(
                        text = voiceAction,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
