/*
 * Reports a target by type and id, with optional free-text details.
 */
package net.fenbezo.app.data

data class ContentReportRequest(
    val targetType: String,
    val targetId: Long,
    val reason: String,
    val details: String? = null,
)
