package net.fenbezo.app.data

/**
 * following says whether the caller follows this user.
 */
data class ProfileStatsDto(
    val userId: Long,
    val nickname: String,
    val workCount: Long,
    val publicWorkCount: Long,
    val followerCount: Long,
    val followingCount: Long,
    val following: Boolean
)
