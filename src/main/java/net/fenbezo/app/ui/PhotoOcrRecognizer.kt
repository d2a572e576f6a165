/*
 * Reads text from a photo at a content URI with ML Kit's Chinese text recognizer, but only after
 * the camera has finished writing the file. recognize first polls the file size until it stops
 * changing, then runs OCR on the image as stored. If that attempt fails or finds only blank text,
 * it decodes a downscaled bitmap, turns it into a high-contrast grayscale copy and runs OCR once
 * more. A new recognizer is created for each call and is closed in a finally block. processAwait
 * turns ML Kit's callback Task into a suspending call.
 */
package net.fenbezo.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal object PhotoOcrRecognizer {
    private const val TAG = "PhotoOcr"
    private const val MAX_IMAGE_EDGE = 3_072
    private const val WRITE_CHECK_ATTEMPTS = 20
    private const val WRITE_CHECK_DELAY_MS = 150L
    private const val REQUIRED_STABLE_SAMPLES = 3
    private const val MIN_PHOTO_BYTES = 4_096L

    /**
     * Returns the first non-blank trimmed text, trying the original image and then the enhanced
     * copy. If the original attempt threw, that exception is rethrown once the enhanced attempt
     * also gives nothing. An enhanced-attempt exception propagates only when the original attempt
     * succeeded but was blank. If both attempts succeed with blank text, the result is "".
     */
    suspend fun recognize(context: Context, uri: Uri): String {
        val startedAt = SystemClock.elapsedRealtime()
        val initialSize = waitForCameraWrite(context, uri)   // suspends ~450ms+
        // The dimensions are used only in the log line and are null when the header cannot be
        // read.
        val dimensions = withContext(Dispatchers.IO) { imageDimensions(context, uri) }
        Log.i(TAG, "OCR started: bytes=$initialSize dimensions=${dimensions?.first}x${dimensions?.second}")
        // A creation failure is logged and rethrown before the try block, so no close is needed
        // for a recognizer that never existed.
        val recognizer = runCatching {
            TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
        }.getOrElse { exception ->
            Log.e(TAG, "Chinese text recognizer initialization failed", exception)
            throw exception
        }
        try {
            val sourceResult = runCatching {
                val image = InputImage.fromFilePath(context, uri)
                recognizer.processAwait(image).also {
                    Log.i(TAG, "Original-image OCR completed: characters=${it.trim().length}")
                }
            }.onFailure { exception ->
                Log.w(TAG, "Original-image OCR failed", exception)
            }
            // This return leaves recognize from inside let, and the outer finally still closes the
            // recognizer.
            sourceResult.getOrNull()?.trim()?.takeIf { it.isNotBlank() }?.let { return it }

            // Fallback: decode with orientation applied and retry on a contrast-enhanced grayscale copy.
            val enhanced = withContext(Dispatchers.IO) { enhancedBitmap(context, uri) }
            if (enhanced == null) {
                Log.w(TAG, "Enhanced-image decode returned null")
            } else {
                try {
                    // The rotation is 0 because the bitmap is passed exactly as
                    // decodeOrientedBitmap produced it.
                    val text = recognizer.processAwait(InputImage.fromBitmap(enhanced, 0)).trim()
                    Log.i(TAG, "Enhanced-image OCR completed: dimensions=${enhanced.width}x${enhanced.height} characters=${text.length}")
                    text.takeIf { it.isNotBlank() }?.let { return it }
                } catch (exception: Exception) {
                    Log.w(TAG, "Enhanced-image OCR failed", exception)
                    if (sourceResult.exceptionOrNull() == null) throw exception
                } finally {
                    // Recycling is safe here because processAwait has already suspended until the
                    // Task finished with the bitmap.
                    enhanced.recycle()
                }
            }
            sourceResult.exceptionOrNull()?.let { throw it }
            Log.w(TAG, "OCR returned no text: elapsedMs=${SystemClock.elapsedRealtime() - startedAt}")
            return ""
        } finally {
            recognizer.close()
        }
    }

    /**
     * Four matching reads are needed to return. For example, reads of 5000, 8000, 8000, 8000 and
     * 8000 return 8000 on the fifth read. Any size under MIN_PHOTO_BYTES, a -1, or any change
     * resets the count to zero. After 20 reads, about 3 s, it throws.
     */
    private suspend fun waitForCameraWrite(context: Context, uri: Uri): Long {
        var previousSize = -1L
        var stableSamples = 0
        repeat(WRITE_CHECK_ATTEMPTS) {
            val currentSize = withContext(Dispatchers.IO) { photoSize(context, uri) }
            if (currentSize >= MIN_PHOTO_BYTES && currentSize == previousSize) {
                stableSamples += 1
                if (stableSamples >= REQUIRED_STABLE_SAMPLES) return currentSize
            } else {
                stableSamples = 0
            }
            previousSize = currentSize
            delay(WRITE_CHECK_DELAY_MS)
        }
        throw IOException("照片文件尚未写入完成（当前大小 ${previousSize.coerceAtLeast(0)} 字节）")
    }

    /**
     * The result is -1 when the resolver returns no descriptor, when opening it throws, or when
     * statSize cannot give a file size.
     */
    private fun photoSize(context: Context, uri: Uri): Long =
        runCatching {
            context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
                descriptor.statSize
            } ?: -1L
        }.getOrElse { exception ->
            Log.w(TAG, "Unable to inspect camera photo size", exception)
            -1L
        }

    private fun imageDimensions(context: Context, uri: Uri): Pair<Int, Int>? =
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeStream(input, null, options)
                if (options.outWidth > 0 && options.outHeight > 0) options.outWidth to options.outHeight else null
            }
        }.onFailure { exception ->
            Log.w(TAG, "Unable to read camera photo dimensions", exception)
        }.getOrNull()

    private fun enhancedBitmap(context: Context, uri: Uri): Bitmap? {
        val source = decodeOrientedBitmap(context, uri) ?: return null
        val enhanced = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val contrast = 1.28f
        // The translate term keeps mid-grey fixed: 1.28 × 128 − 35.84 = 128. Values then spread
        // away from it, so 200 becomes 220.16 and 50 becomes 28.16, with results clamped to
        // 0..255.
        val translate = (1f - contrast) * 128f
        val colorMatrix = ColorMatrix().apply {
            // Saturation is set first so that the contrast matrix, post-concatenated after it,
            // works on grey values.
            setSaturation(0f)
            postConcat(
                ColorMatrix(
                    floatArrayOf(
                        contrast, 0f, 0f, 0f, translate,
                        0f, contrast, 0f, 0f, translate,
                        0f, 0f, contrast, 0f, translate,
                        0f, 0f, 0f, 1f, 0f,
                    ),
                ),
            )
        }
        Canvas(enhanced).drawBitmap(
            source,
            0f,
            0f,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                colorFilter = ColorMatrixColorFilter(colorMatrix)
            },
        )
        // The full-colour source is freed at once because only the enhanced copy is returned to
        // the caller.
        source.recycle()
        return enhanced
    }

    private fun decodeOrientedBitmap(context: Context, uri: Uri): Bitmap? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            // The software allocator is needed because enhancedBitmap draws this bitmap on a
            // software Canvas, which cannot read hardware bitmaps.
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                val width = info.size.width
                val height = info.size.height
                val largestEdge = max(width, height)
                if (largestEdge > MAX_IMAGE_EDGE) {
                    // For a 4000×3000 image the scale is 3072/4000 = 0.768, giving a target size
                    // of 3072×2304.
                    val scale = MAX_IMAGE_EDGE.toFloat() / largestEdge
                    decoder.setTargetSize(
                        (width * scale).roundToInt().coerceAtLeast(1),
                        (height * scale).roundToInt().coerceAtLeast(1),
                    )
                }
            }
        } else {
            // Before API 28 the image is decoded at full size, with no MAX_IMAGE_EDGE limit.
            context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
        }

    /**
     * The isActive checks stop the continuation from resuming after cancellation. Cancelling does
     * not stop the ML Kit Task itself.
     */
    private suspend fun TextRecognizer.processAwait(image: InputImage): String =
        suspendCancellableCoroutine { continuation ->
            process(image)
                .addOnSuccessListener { result ->
                    if (continuation.isActive) continuation.resume(result.text)
                }
                .addOnFailureListener { exception ->
                    if (continuation.isActive) continuation.resumeWithException(exception)
                }
        }
}
