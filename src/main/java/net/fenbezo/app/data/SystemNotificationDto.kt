/*
 * Holds one system notification, with its read flag and its creation time kept as a string.
 */
package net.fenbezo.app.data

data class SystemNotificationDto(
    val id: Long,
    val title: String,
    val content: String,
    val read: Boolean,
    val createdAt: String
)
