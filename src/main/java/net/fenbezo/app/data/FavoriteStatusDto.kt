/*
 * Carries three independent boolean flags: availability, favorite state and ownership.
 */
package net.fenbezo.app.data

data class FavoriteStatusDto(
    val available: Boolean,
    val favorite: Boolean,
    val ownWork: Boolean
)
