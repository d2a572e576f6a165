// STAND-IN for ML Kit's InputImage (com.google.mlkit.vision.common), which no registry here
// serves: it holds the image's encoded bytes for the tesseract-backed TextRecognizer stand-in.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.IOException

class InputImage private constructor(val encoded: ByteArray, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("无法读取图片：$uri")
            return InputImage(bytes, 0)
        }

        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            // Re-encodes the bitmap to PNG bytes, whereas the real InputImage keeps the bitmap
            // itself.
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            return InputImage(out.toByteArray(), rotationDegrees)
        }
    }
}
