/*
 * Holds one user's account record as plain values, with dates and times kept as unparsed strings.
 */
package net.fenbezo.app.data

/**
 * The seven fields from gender to mutedUntil default to null, so callers may omit them, while
 * avatarUrl and membershipExpiresAt are nullable but must be passed.
 */
data class UserDto(
    val id: Long,
    val userId: String,
    val email: String,
    val nickname: String,
    val avatarUrl: String?,
    val gender: String? = null,
    val birthDate: String? = null,
    val location: String? = null,
    val school: String? = null,
    val grade: String? = null,
    val ipRegion: String? = null,
    val mutedUntil: String? = null,
    val role: String,
    val membershipLevel: String,
    val membershipExpiresAt: String?,
    val status: String,
    val createdAt: String,
)
