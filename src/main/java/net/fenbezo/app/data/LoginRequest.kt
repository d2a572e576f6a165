/*
 * Immutable value holding an email, password and device name together.
 */
package net.fenbezo.app.data

data class LoginRequest(
    val email: String,
    val password: String,
    val deviceName: String
)
