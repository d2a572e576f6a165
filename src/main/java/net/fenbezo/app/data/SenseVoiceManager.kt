/*
 * Records 16 kHz mono speech from the microphone and turns it into Chinese text with an on-device
 * SenseVoice model run by sherpa-onnx, downloading and installing that model on first use.
 * startRecording opens an AudioRecord and a background thread that appends samples to a shared
 * list. stopAndRecognize, on the IO dispatcher, stops that thread, converts the samples to floats,
 * makes sure the model is present, then decodes once and strips the model's tags. Model setup
 * resumes a partial bz2 tar archive over HTTP, first from a primary host and then from a fallback,
 * extracts two files to .part names and renames them into place. Download and install progress is
 * written to shared preferences, so the static modelState can report it to other screens without
 * an instance.
 */
package net.fenbezo.app.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.wifi.WifiManager
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.fenbezo.app.BuildConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/**
 * One instance holds one recording session at a time. startRecording, stopAndRecognize and
 * cancelRecording share audioRecord, recordingThread and samples, and each first tears down any
 * earlier session through stopRecorder.
 */
class SenseVoiceManager(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Both model files count as installed only when each reaches its minimum size in the
     * companion, which is what ensureModel and modelState check.
     */
    private val modelDirectory = File(appContext.filesDir, "sensevoice-small-int8")
    private val modelFile = File(modelDirectory, "model.int8.onnx")
    private val tokensFile = File(modelDirectory, "tokens.txt")
    /**
     * The long read timeout lets one request stream the whole archive of about 228 MB on a slow
     * connection, while connecting still gives up after 30 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.MINUTES)
        .build()
    /**
     * Written by the recorder thread and read by stopAndRecognize, so every access is made under
     * synchronized(samples).
     */
    private val samples = mutableListOf<Short>()
    /**
     * Volatile so the recorder thread sees the false written by stopRecorder and leaves its read
     * loop.
     */
    @Volatile
    private var recording = false
    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null

    /**
     * Each failing check throws through error(), which runCatching turns into a failed Result
     * instead of a crash.
     */
    fun startRecording(): Result<Unit> = runCatching {
        stopRecorder()
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO)
            .takeIf { it == PackageManager.PERMISSION_GRANTED }
            ?: error("请先允许古诗摇一摇使用麦克风")
        // getMinBufferSize returns zero or a negative error code when this format is unsupported,
        // which the next line rejects.
        val minimum = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minimum <= 0) error("手机录音设备不可用")
        // The buffer is at least SAMPLE_RATE bytes: 16,000 bytes of 16-bit mono hold 8,000
        // samples, half a second of audio, unless the device minimum is larger.
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minimum, SAMPLE_RATE),
        )
        // This recorder is released here because it was never stored in audioRecord, so
        // stopRecorder could not reach it.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            error("手机录音设备初始化失败")
        }
        // Samples from an earlier session are dropped before the new thread begins appending.
        synchronized(samples) { samples.clear() }
        audioRecord = recorder
        // The flag is set before the thread starts so its loop condition is already true.
        recording = true
        recorder.startRecording()
        recordingThread = kotlin.concurrent.thread(name = "sensevoice-recorder") {
            val buffer = ShortArray(2048)
            while (recording) {
                // A count of zero or below adds nothing to samples.
                val count = recorder.read(buffer, 0, buffer.size)
                if (count > 0) synchronized(samples) {
                    repeat(count) { index -> samples.add(buffer[index]) }
                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher because download, extraction and decoding all block; onStatus is
     * called from that thread.
     */
    suspend fun stopAndRecognize(onStatus: (String) -> Unit): Result<String> = withContext(Dispatchers.IO) {
        // Any failure here, including a too-short or empty recording, is saved as state FAILED
        // with the last stored progress and the exception message, which modelState later shows.
        runCatching {
            stopRecorder()
            val waveform = synchronized(samples) {
                // Dividing by 32768 maps 16-bit PCM into [-1, 1): -32768 becomes -1.0 and 16384
                // becomes 0.5.
                FloatArray(samples.size) { samples[it].toFloat() / 32768f }
            }
            // SAMPLE_RATE / 3 is 5,333 samples, about a third of a second; anything shorter is
            // rejected before the model is touched.
            if (waveform.size < SAMPLE_RATE / 3) error("录音太短，请按住说完一句再松开")
            ensureModel(onStatus)
            onStatus("正在识别普通话...")
            recognize(waveform).sanitizeRecognitionText().also { text ->
                if (text.isBlank()) error("没有识别到文字，请重试或直接输入")
            }
        }.onFailure { throwable ->
            persistState(
                appContext,
                "FAILED",
                appContext.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE)
                    .getInt("progress", 0),
                throwable.message.orEmpty(),
            )
        }
    }

    fun cancelRecording() = stopRecorder()

    /**
     * Order matters: clearing the flag ends the loop, stop() lets a blocked read return, and the
     * join of up to 1.5 s lets the thread finish before release. Each call is wrapped so a
     * recorder in a bad state does not throw. With no session it only clears the flag.
     */
    private fun stopRecorder() {
        recording = false
        runCatching { audioRecord?.stop() }
        recordingThread?.join(1_500)
        runCatching { audioRecord?.release() }
        recordingThread = null
        audioRecord = null
    }

    /**
     * A recognizer is built for each call and released in the outer finally, and the stream in the
     * inner one, so both native objects are freed even if decoding throws. The model is loaded
     * from disk on every call.
     */
    private fun recognize(waveform: FloatArray): String {
        // numThreads is capped at four: 8 cores give 4, 2 cores give 2. The language is fixed to
        // Chinese and inverse text normalization is on.
        val recognizer = OfflineRecognizer(
            config = OfflineRecognizerConfig(
                modelConfig = OfflineModelConfig(
                    senseVoice = OfflineSenseVoiceModelConfig(
                        model = modelFile.absolutePath,
                        language = "zh",
                        useInverseTextNormalization = true,
                    ),
                    tokens = tokensFile.absolutePath,
                    numThreads = minOf(4, Runtime.getRuntime().availableProcessors()),
                    provider = "cpu",
                ),
            ),
        )
        return try {
            val stream = recognizer.createStream()
            try {
                stream.acceptWaveform(waveform, SAMPLE_RATE)
                recognizer.decode(stream)
                recognizer.getResult(stream).text
            } finally {
                stream.release()
            }
        } finally {
            recognizer.release()
        }
    }

    private fun ensureModel(onStatus: (String) -> Unit) {
        // Readiness is judged only by file sizes; when both reach their minimums the stored state
        // is reset to READY and nothing is downloaded.
        if (modelFile.length() >= MIN_MODEL_BYTES && tokensFile.length() >= MIN_TOKENS_BYTES) {
            persistState(appContext, "READY", 100, "")
            return
        }
        modelDirectory.mkdirs()
        // All writes go to .part files, so the final model and tokens names only appear through
        // the renames at the end.
        val archive = File(modelDirectory, "sensevoice-model.tar.bz2.part")
        val nextModel = File(modelDirectory, "model.int8.onnx.part")
        val nextTokens = File(modelDirectory, "tokens.txt.part")
        val currentProgress = appContext.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE)
            .getInt("progress", 0)
        // A non-empty partial archive means an earlier download stopped, so the message reports
        // the saved percentage as a resume.
        onStatus(
            if (archive.length() > 0) {
                "正在续传中文语音模型 $currentProgress%"
            } else {
                "首次使用：正在下载中文语音模型..."
            },
        )
        // The stored progress is kept only when resuming; a fresh download starts at 0.
        persistState(appContext, "DOWNLOADING", currentProgress.takeIf { archive.length() > 0 } ?: 0, "")
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The partial wake lock and high-performance Wi-Fi lock keep CPU and Wi-Fi up through
        // download and extraction. The wake lock times out after 45 minutes, and both are released
        // in finally if still held.
        val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "voiceapp:sensevoice-model")
        val wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "voiceapp:sensevoice-model")
        try {
            wakeLock.acquire(TimeUnit.MINUTES.toMillis(45))
            wifiLock.acquire()
            downloadArchive(archive, onStatus)
            onStatus("模型下载完成，正在安装...")
            persistState(appContext, "INSTALLING", 100, "")
            nextModel.delete()
            nextTokens.delete()
            // The second argument makes the bzip2 reader continue through concatenated streams
            // instead of stopping after the first.
            TarArchiveInputStream(
                BZip2CompressorInputStream(archive.inputStream().buffered(), true),
            ).use { tar ->
                var entry = tar.nextEntry
                while (entry != null) {
                    // Entries are matched by their last path segment, so the archive's folder name
                    // does not matter; every other entry is skipped as the loop advances.
                    val name = entry.name.substringAfterLast('/')
                    val destination = when (name) {
                        "model.int8.onnx" -> nextModel
                        "tokens.txt" -> nextTokens
                        else -> null
                    }
                    if (!entry.isDirectory && destination != null) {
                        // copyTo reads only the current entry's bytes, ending at the entry
                        // boundary.
                        destination.outputStream().buffered().use { output -> tar.copyTo(output) }
                    }
                    entry = tar.nextEntry
                }
            }
        } finally {
            if (wifiLock.isHeld) wifiLock.release()
            if (wakeLock.isHeld) wakeLock.release()
        }
        // Both .part files are checked against the same minimums used for readiness before
        // anything replaces the installed files.
        if (nextModel.length() < MIN_MODEL_BYTES || nextTokens.length() < MIN_TOKENS_BYTES) {
            nextModel.delete()
            nextTokens.delete()
            // A complete archive that lacks the files is downloaded anew on the next try.
            archive.delete()
            error("下载的语音模型不完整，请重试")
        }
        // Old files are deleted so renameTo is not blocked by an existing target; the archive is
        // deleted only after both renames succeed.
        modelFile.delete()
        tokensFile.delete()
        if (!nextModel.renameTo(modelFile) || !nextTokens.renameTo(tokensFile)) {
            error("语音模型保存失败")
        }
        archive.delete()
        persistState(appContext, "READY", 100, "")
        onStatus("中文语音模型已就绪，正在识别...")
    }

    /**
     * Returns as soon as the primary host succeeds; otherwise its exception is dropped and the
     * fallback is tried with the same target file.
     */
    private fun downloadArchive(target: File, onStatus: (String) -> Unit) {
        // If the primary host fails, the backup host resumes from the bytes
        // already saved in the partial archive.
        val primaryFailure = runCatching {
            downloadArchiveFrom(PRIMARY_MODEL_ARCHIVE_URL, "GitHub", target, onStatus)
        }.exceptionOrNull() ?: return

        onStatus("GitHub 下载失败，正在切换 mirror.example 备用源...")
        // State DOWNLOADING is written again with the stored progress, so modelState shows a
        // download in progress while hosts are switched.
        persistState(
            appContext,
            "DOWNLOADING",
            appContext.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE).getInt("progress", 0),
            "",
        )
        // If the fallback also fails, its exception becomes the cause of a single IOException
        // whose message carries its text.
        runCatching {
            downloadArchiveFrom(FALLBACK_MODEL_ARCHIVE_URL, "mirror.example", target, onStatus)
        }.getOrElse { fallbackFailure ->
            throw IOException(
                "GitHub 与 mirror.example 语音模型下载均失败：${fallbackFailure.message}",
                fallbackFailure,
            )
        }
    }

    private fun downloadArchiveFrom(
        url: String,
        sourceLabel: String,
        target: File,
        onStatus: (String) -> Unit,
    ) {
        // A non-empty target asks only for the missing tail: 1,000 bytes already saved give the
        // header Range: bytes=1000-.
        val existingBytes = target.length()
        val request = Request.Builder()
            .url(url)
            .apply { if (existingBytes > 0) header("Range", "bytes=$existingBytes-") }
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code == 416) {
                // A 416 answers a range that starts at or beyond the end. When the total in
                // Content-Range equals the bytes already held, the archive is complete; otherwise
                // the partial file is deleted and the call repeats with no Range header,
                // downloading from zero.
                val completeSize = DownloadRange.totalBytes(response.header("Content-Range"))
                if (completeSize != null && existingBytes == completeSize) return
                target.delete()
                downloadArchiveFrom(url, sourceLabel, target, onStatus)
                return
            }
            if (!response.isSuccessful) error("语音模型下载失败（${response.code}）")
            val body = response.body ?: error("语音模型下载内容为空")
            // Bytes are appended only when the server answered 206 to a ranged request; a 200
            // sends the whole file, which then overwrites the target from its start.
            val resumed = response.code == 206 && existingBytes > 0
            var downloadedBytes = if (resumed) existingBytes else 0L
            // Without a Content-Range total, the body length plus the bytes already held is used:
            // 100 MB saved and a 128 MB body give 228 MB. If neither is known, -1 turns off
            // progress and the final length check.
            val totalBytes = DownloadRange.totalBytes(response.header("Content-Range"))
                ?: body.contentLength().takeIf { it > 0 }?.let { it + downloadedBytes }
                ?: -1L
            var lastPercent = -1
            FileOutputStream(target, resumed).buffered().use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        downloadedBytes += count
                        if (totalBytes > 0) {
                            val progress = DownloadRange.percentage(downloadedBytes, totalBytes)
                            // Status and preferences change only when the whole percentage
                            // changes, so a download makes at most 101 such writes.
                            if (progress != lastPercent) {
                                lastPercent = progress
                                onStatus("正在从 $sourceLabel 下载中文语音模型 $progress%")
                                persistState(appContext, "DOWNLOADING", progress, "")
                            }
                        }
                    }
                }
            }
            // A stream that ends early leaves the partial file in place, so the next call resumes
            // from its length.
            if (totalBytes > 0 && target.length() < totalBytes) {
                error("语音模型下载中断，已保留进度，请重试")
            }
        }
    }

    companion object {
        private const val SAMPLE_RATE = 16_000
        /**
         * Files at or above these sizes are treated as fully installed, both in ensureModel and in
         * modelState.
         */
        private const val MIN_MODEL_BYTES = 230_686_720L
        private const val MIN_TOKENS_BYTES = 256_000L
        private const val STATUS_PREFERENCES = "sensevoice_model_status"
        private const val PRIMARY_MODEL_ARCHIVE_URL =
            "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-int8-2024-07-17.tar.bz2"
        /**
         * The fallback archive is served from the app's own API base URL.
         */
        private val FALLBACK_MODEL_ARCHIVE_URL =
            BuildConfig.API_BASE_URL + "api/mobile/v1/assets/sensevoice-small-int8.tar.bz2"

        /**
         * Needs no instance; it rebuilds the same paths, and installed files override whatever
         * state is stored.
         */
        fun modelState(context: Context): SenseVoiceModelState {
            val directory = File(context.filesDir, "sensevoice-small-int8")
            val model = File(directory, "model.int8.onnx")
            val tokens = File(directory, "tokens.txt")
            if (model.length() >= MIN_MODEL_BYTES && tokens.length() >= MIN_TOKENS_BYTES) {
                return SenseVoiceModelState(
                    "已完成",
                    "SenseVoiceSmall INT8 普通话识别已就绪",
                    100,
                )
            }
            val preferences = context.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE)
            val progress = preferences.getInt("progress", 0)
            // A missing state reads as NOT_DOWNLOADED and takes the else branch, as does READY
            // while the files are still below their minimum sizes.
            return when (preferences.getString("state", "NOT_DOWNLOADED")) {
                "DOWNLOADING" -> SenseVoiceModelState(
                    "下载中 $progress%",
                    "模型约 228 MB，下载完成后仅在手机本地识别",
                    progress,
                )
                "INSTALLING" -> SenseVoiceModelState(
                    "正在安装",
                    "模型已下载完成，正在解压并校验",
                    100,
                )
                "FAILED" -> SenseVoiceModelState(
                    if (progress > 0) "已暂停 $progress%" else "下载或识别失败",
                    preferences.getString("message", "请返回创作页重新按住说话续传")
                        .orEmpty()
                        .ifBlank { "请返回创作页重新按住说话续传" },
                    progress,
                )
                else -> SenseVoiceModelState(
                    "未下载",
                    "首次按住说话时下载约 228 MB，建议使用 Wi-Fi",
                    0,
                )
            }
        }

        /**
         * All three keys are replaced together on each call; apply writes to disk asynchronously,
         * while the in-memory values change at once.
         */
        private fun persistState(context: Context, status: String, progress: Int, message: String) {
            context.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString("state", status)
                .putInt("progress", progress)
                .putString("message", message)
                .apply()
        }
    }
}

/**
 * SenseVoice puts tags such as <|zh|><|NEUTRAL|><|Speech|><|withitn|> before the words; only the
 * words are kept.
 */
private fun String.sanitizeRecognitionText(): String =
    replace(Regex("<\\|[^|]*\\|>"), "").trim()
