/*
 * Immutable set of three strings, compared and hashed by all three fields.
 */
package net.fenbezo.app.data

data class LocalFont(
    val id: String,
    val label: String,
    val fileName: String,
)
