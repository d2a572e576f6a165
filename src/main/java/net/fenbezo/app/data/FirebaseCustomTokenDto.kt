/*
 * Pairs a Firebase custom token string with a user id string.
 */
package net.fenbezo.app.data

data class FirebaseCustomTokenDto(
    val customToken: String,
    val uid: String
)
