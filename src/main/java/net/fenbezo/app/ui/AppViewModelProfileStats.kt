/*
 * Loads profile statistics for a user, passing only its id to the repository.
 */
package net.fenbezo.app.ui

import net.fenbezo.app.data.ProfileStatsDto
import net.fenbezo.app.data.UserDto

internal suspend fun AppViewModel.fetchProfileStats(current: UserDto): ProfileStatsDto =
    repository.profile(current.id)
