package net.fenbezo.app.data

/**
 * available is false when the caller already has the newest version; downloadPath is relative to
 * the API base URL and fileSize is the download's length in bytes.
 */
data class MobileUpdateDto(
    val available: Boolean,
    val versionCode: Long,
    val versionName: String,
    val releaseNotes: String?,
    val downloadPath: String,
    val fileSize: Long
)
