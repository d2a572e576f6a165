package net.fenbezo.app.data

/**
 * Carries the new account's credentials, its nickname and the device name.
 */
data class RegisterRequest(
    val email: String,
    val password: String,
    val nickname: String,
    val deviceName: String
)
