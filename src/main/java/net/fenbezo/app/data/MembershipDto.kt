package net.fenbezo.app.data

/**
 * level is a raw string such as "FREE", "MEMBER" or "PRO"; expiresAt is null for FREE.
 */
data class MembershipDto(
    val level: String,
    val label: String,
    val expiresAt: String?
)
