// STAND-IN for sherpa-onnx's offline recognizer (com.k2fsa.sherpa.onnx), which no registry here
// serves; no served package recognises Mandarin offline. It takes the same configuration, checks
// that the model and tokens files it is pointed at exist, recognises nothing (every result's text
// is empty, never invented) and releases what it is given.
package com.k2fsa.sherpa.onnx

import java.io.File

data class OfflineSenseVoiceModelConfig(
    val model: String = "",
    val language: String = "",
    val useInverseTextNormalization: Boolean = true,
)

data class OfflineModelConfig(
    val senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val provider: String = "cpu",
)

data class OfflineRecognizerConfig(val modelConfig: OfflineModelConfig = OfflineModelConfig())

data class OfflineRecognizerResult(val text: String)

class OfflineStream {
    private var samples = FloatArray(0)
    var released = false
        private set

    /**
     * sampleRate is ignored and the samples are only stored; the real stream passes them, with
     * their rate, to the native decoder.
     */
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
    }

    fun release() {
        samples = FloatArray(0)
        released = true
    }
}

class OfflineRecognizer(val config: OfflineRecognizerConfig) {
    var released = false
        private set

    init {
        val model = config.modelConfig
        require(File(model.senseVoice.model).isFile) { "语音模型文件不存在" }
        require(File(model.tokens).isFile) { "语音词表文件不存在" }
    }

    fun createStream() = OfflineStream()

    /** No recognition engine here: decoding leaves the stream's result empty. */
    fun decode(stream: OfflineStream) {
        check(!released && !stream.released) { "识别器已释放" }
    }

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult("")

    fun release() {
        released = true
    }
}
