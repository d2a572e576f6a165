/*
 * Holds only the current password needed to delete the account.
 */
package net.fenbezo.app.data

data class DeleteAccountRequest(val currentPassword: String)
