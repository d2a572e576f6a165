/*
 * Derives download progress from a Content-Range header value.
 */
package net.fenbezo.app.data

object DownloadRange {
    fun totalBytes(contentRange: String?): Long? {
        // "bytes 0-99/500" yields 500; "*", blank, unparsable or non-positive totals yield null.
        val total = contentRange?.substringAfterLast('/', "")?.trim()?.takeIf { it.isNotEmpty() && it != "*" }
        return total?.toLongOrNull()?.takeIf { it > 0 }
    }

    fun percentage(downloadedBytes: Long, totalBytes: Long): Int {
        if (totalBytes <= 0L) return 0
        // 250 of 500 gives 50; overshoot is clamped to 100.
        return (downloadedBytes * 100L / totalBytes).toInt().coerceIn(0, 100)
    }
}
