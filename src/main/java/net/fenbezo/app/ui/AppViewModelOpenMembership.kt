/*
 * Resolves the web URL for a membership plan and passes it to onReady.
 */
package net.fenbezo.app.ui

internal suspend fun AppViewModel.openMembership(plan: String, onReady: (String) -> Unit) {
    onReady(repository.membershipWebUrl(plan))
}
