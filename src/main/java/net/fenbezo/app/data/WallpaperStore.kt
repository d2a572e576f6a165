/*
 * Keeps one wallpaper image at a fixed path in the app's private files directory, so callers can
 * save it, get its path if present, or delete it.
 */
package net.fenbezo.app.data

import android.content.Context
import java.io.File

object WallpaperStore {
    private const val DIRECTORY = "appearance"
    private const val FILE_NAME = "wallpaper.jpg"

    /**
     * Gives null unless a regular file exists there.
     */
    fun path(context: Context): String? =
        wallpaperFile(context).takeIf { it.isFile }?.absolutePath

    fun save(context: Context, bytes: ByteArray): String {
        val file = wallpaperFile(context)
        // Creates the folder on first save, and writeBytes replaces any earlier wallpaper.
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        return file.absolutePath
    }

    fun clear(context: Context) {
        // The result of delete is ignored, so clearing with nothing saved does nothing.
        wallpaperFile(context).delete()
    }

    private fun wallpaperFile(context: Context): File =
        File(File(context.filesDir, DIRECTORY), FILE_NAME)
}
