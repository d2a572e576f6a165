/*
 * Carries profile edits; nickname must be non-null, while each other field may be null.
 */
package net.fenbezo.app.data

data class UpdateProfileRequest(
    val nickname: String,
    val gender: String?,
    val birthDate: String?,
    val location: String?,
    val school: String?,
    val grade: String?
)
