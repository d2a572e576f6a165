// STAND-IN for ML Kit's Chinese text recognition (com.google.mlkit.vision.text), which no registry
// here serves. It does the real work with Debian's `tesseract` program and its `chi_sim` data
// (apt-get install tesseract-ocr tesseract-ocr-chi-sim): the image goes to a temporary file,
// tesseract reads it on a background thread, and the Task (the real play-services-tasks one)
// completes with what it read, or fails with tesseract's own error.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The recognised text, one line per line of the image. */
class Text(val text: String)

interface TextRecognizerOptionsInterface {
    val language: String
}

interface TextRecognizer : AutoCloseable {
    fun process(image: InputImage): Task<Text>

    override fun close()
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer =
        TesseractTextRecognizer(options.language)
}

private class TesseractTextRecognizer(private val language: String) : TextRecognizer {
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * The Task gives only the joined text; the real ML Kit Text also carries text blocks, lines
     * and bounding boxes, which callers cannot get here.
     */
    override fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        executor.execute {
            runCatching { Text(run(image)) }
                .onSuccess(source::setResult)
                .onFailure { source.setException(it as? Exception ?: IOException(it)) }
        }
        return source.task
    }

    private fun run(image: InputImage): String {
        val input = File.createTempFile("ocr", ".img")
        try {
            input.writeBytes(image.encoded)
            val process = ProcessBuilder(
                "tesseract", input.absolutePath, "stdout", "-l", language, "--psm", "6",
            ).redirectErrorStream(false).start()
            val output = process.inputStream.bufferedReader().readText()
            val errors = process.errorStream.bufferedReader().readText()
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroy()
                throw IOException("tesseract 识别超时")
            }
            if (process.exitValue() != 0) throw IOException("tesseract 识别失败：${errors.trim()}")
            // tesseract puts spaces between Chinese characters; ML Kit does not.
            return output.lines()
                .map { it.replace(Regex("(?<=\\p{IsHan})\\s+(?=\\p{IsHan})"), "").trim() }
                .filter { it.isNotEmpty() }
                .joinToString("\n")
        } finally {
            input.delete()
        }
    }

    override fun close() {
        executor.shutdown()
    }
}
