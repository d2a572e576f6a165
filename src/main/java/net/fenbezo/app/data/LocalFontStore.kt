/*
 * Keeps user-imported TTF/OTF fonts as files in a private app directory, with their metadata kept
 * as a JSON list in private SharedPreferences, alongside the enabled-id set and an optional
 * default id. Every read goes back to the file system: list() keeps only entries whose file
 * resolve() still finds, and the enabled and default lookups narrow their stored values to that
 * list. Importing checks the membership quota and file type, streams the file in under a size
 * limit, and confirms Typeface can load it. Only then does it save the metadata and enable the
 * font.
 */
package net.fenbezo.app.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.Locale
import java.util.UUID

object LocalFontStore {
    private const val PREFERENCES = "local_font_preferences"
    private const val METADATA_KEY = "font_metadata"
    private const val ENABLED_KEY = "enabled_font_ids"
    private const val DEFAULT_KEY = "default_font_id"
    /**
     * 30 MiB, which is 31,457,280 bytes, checked while copying.
     */
    private const val MAX_FILE_BYTES = 30L * 1024 * 1024
    private const val ID_PREFIX = "local-font-"

    private val gson = Gson()
    /**
     * A parameterized type is needed so Gson builds LocalFont elements rather than generic maps
     * for the list.
     */
    private val listType = TypeToken.getParameterized(List::class.java, LocalFont::class.java).type

    fun list(context: Context): List<LocalFont> {
        val raw = preferences(context).getString(METADATA_KEY, null) ?: return emptyList()
        // Unparseable metadata reads as an empty list instead of throwing.
        return runCatching<List<LocalFont>> { gson.fromJson(raw, listType) }
            .getOrDefault(emptyList())
            .filter { font -> resolve(context, font.id)?.isFile == true }
    }

    fun enabledIds(context: Context): Set<String> {
        val available = list(context).map { it.id }.toSet()
        // With no stored set yet, every available font counts as enabled.
        val stored = preferences(context).getStringSet(ENABLED_KEY, null) ?: available
        // Only ids of fonts that still exist count as enabled.
        return stored intersect available
    }

    fun defaultId(context: Context): String? {
        val id = preferences(context).getString(DEFAULT_KEY, null)
        // A stored default that is disabled or whose file is gone reads as null.
        return id?.takeIf { it in enabledIds(context) }
    }

    fun setEnabled(context: Context, id: String, enabled: Boolean) {
        val next = enabledIds(context).toMutableSet()
        if (enabled) next.add(id) else next.remove(id)
        val editor = preferences(context).edit().putStringSet(ENABLED_KEY, next)
        // defaultId is read before apply(), so it still reflects the current default.
        if (!enabled && defaultId(context) == id) editor.remove(DEFAULT_KEY)
        editor.apply()
    }

    fun setDefault(context: Context, id: String?) {
        val editor = preferences(context).edit()
        if (id == null) editor.remove(DEFAULT_KEY) else editor.putString(DEFAULT_KEY, id)
        editor.apply()
    }

    fun `import`(context: Context, uri: Uri, membershipLevel: String): Result<LocalFont> = runCatching {
        // Any level other than PRO or MEMBER gets 0 and is rejected on the next line.
        val capacity = when (membershipLevel.uppercase(Locale.ROOT)) {
            "PRO" -> 20
            "MEMBER" -> 5
            else -> 0
        }
        require(capacity > 0) { "自定义字体为会员功能" }

        val currentFonts = list(context)
        // The count only includes fonts whose files still exist, so a MEMBER holding 5 fonts fails
        // because 5 < 5 is false.
        require(currentFonts.size < capacity) { "当前会员最多可保存 $capacity 种本地字体" }

        val sourceName = displayName(context, uri)
        val extension = sourceName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        require(extension == "ttf" || extension == "otf") { "请选择 TTF 或 OTF 字体文件" }

        val id = ID_PREFIX + UUID.randomUUID().toString()
        val destination = File(directory(context), "$id.$extension")
        try {
            context.contentResolver.openInputStream(uri).use { input ->
                requireNotNull(input) { "无法读取字体文件" }
                destination.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The limit is checked before writing, so an oversized file is rejected
                        // without its last chunk being written.
                        require(total <= MAX_FILE_BYTES) { "字体文件超过 30 MB" }
                        output.write(buffer, 0, read)
                    }
                    require(total > 0) { "字体文件为空" }
                }
            }
        } catch (throwable: Throwable) {
            // Removes any partial copy before rethrowing the original error.
            destination.delete()
            throw throwable
        }
        try {
            // Used only as a check that the device can parse the copied file.
            Typeface.createFromFile(destination)
        } catch (throwable: Throwable) {
            destination.delete()
            throw IllegalArgumentException("字体文件无效或设备不支持", throwable)
        }

        val storedFont = LocalFont(
            id = id,
            label = sourceName.substringBeforeLast('.').take(40),
            fileName = destination.name
        )
        // Metadata must be saved first, because setEnabled goes through enabledIds, which
        // intersects with list(). apply() updates the in-memory preferences at once.
        save(context, currentFonts + storedFont)
        setEnabled(context, id, true)
        storedFont
    }

    fun delete(context: Context, id: String): Boolean {
        val fonts = list(context)
        val font = fonts.firstOrNull { it.id == id } ?: return false
        val file = File(directory(context), font.fileName)
        // If the file cannot be deleted, the metadata is left unchanged.
        if (file.exists() && !file.delete()) return false
        save(context, fonts.filterNot { it.id == id })
        setEnabled(context, id, false)
        return true
    }

    fun resolve(context: Context, id: String): File? {
        // Ids without the prefix never map to a local file.
        if (!id.startsWith(ID_PREFIX)) return null
        // Reads the raw metadata, since list() itself filters through resolve().
        val raw = preferences(context).getString(METADATA_KEY, null) ?: return null
        // getOrNull plus the fallback also covers Gson returning null for JSON null.
        val metadata = runCatching<List<LocalFont>?> { gson.fromJson(raw, listType) }.getOrNull() ?: emptyList()
        val font = metadata.firstOrNull { it.id == id } ?: return null
        return File(directory(context), font.fileName).takeIf { it.isFile }
    }

    /**
     * Checks the prefix only, not whether the font exists.
     */
    fun isLocal(id: String): Boolean = id.startsWith(ID_PREFIX)

    private fun displayName(context: Context, uri: Uri): String {
        return context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }.orEmpty().ifBlank { "我的字体.ttf" }
    }

    private fun save(context: Context, fonts: List<LocalFont>) {
        preferences(context).edit().putString(METADATA_KEY, gson.toJson(fonts)).apply()
    }

    private fun preferences(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }

    private fun directory(context: Context): File {
        // mkdirs runs on every call, so callers can assume the directory exists.
        return File(context.filesDir, "custom-fonts").apply { mkdirs() }
    }
}
