/*
 * Returns the membership details fetched from the repository, with no extra handling.
 */
package net.fenbezo.app.ui

import net.fenbezo.app.data.MembershipDto

internal suspend fun AppViewModel.fetchMembership(): MembershipDto =
    repository.membership()
