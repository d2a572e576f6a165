/*
 * All four text fields are nullable, so callers must handle absent values.
 */
package net.fenbezo.app.data

data class PoemResponse(
    val text: String?,
    val poem: String?,
    val analysis: String?,
    val message: String?,
)
