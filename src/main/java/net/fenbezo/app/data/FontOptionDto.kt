/*
 * Describes one font option; FontPolicy appends a bundled entry to lists that lack one.
 */
package net.fenbezo.app.data

data class FontOptionDto(
    val id: String,
    val label: String,
    val cssClass: String,
    val membershipRequired: String,
    val available: Boolean,
    val enabled: Boolean,
    val defaultFont: Boolean,
    val gifMode: Boolean
)
