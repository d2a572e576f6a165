/*
 * Describes one exportable file, optionally with a private path.
 */
package net.fenbezo.app.data

import android.net.Uri

data class ExportFileItem(
    val uri: Uri,
    val name: String,
    val mimeType: String,
    val size: Long,
    val modifiedAt: Long,
    val privatePath: String? = null,
)
