/*
 * Carries the current and new password together as one request.
 */
package net.fenbezo.app.data

data class ChangePasswordRequest(val currentPassword: String, val newPassword: String)
