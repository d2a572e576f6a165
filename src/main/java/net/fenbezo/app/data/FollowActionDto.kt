/*
 * Bundles a message string with a ProfileStatsDto for a follow action.
 */
package net.fenbezo.app.data

data class FollowActionDto(
    val message: String,
    val profile: ProfileStatsDto
)
