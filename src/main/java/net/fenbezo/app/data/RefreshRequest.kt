package net.fenbezo.app.data

/**
 * Sent to refresh a session and to revoke it on logout.
 */
data class RefreshRequest(val refreshToken: String, val deviceName: String)
