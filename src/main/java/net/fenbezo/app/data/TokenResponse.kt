/*
 * Bundles access and refresh tokens with their type, expiry value and the user they belong to.
 */
package net.fenbezo.app.data

data class TokenResponse(
    val accessToken: String,
    val refreshToken: String,
    val tokenType: String,
    val expiresIn: Long,
    val user: UserDto
)
