/*
 * Loads another author's profile statistics by id through the view model's repository.
 */
package net.fenbezo.app.ui

import net.fenbezo.app.data.ProfileStatsDto

internal suspend fun AppViewModel.fetchDetailProfileStats(authorId: Long): ProfileStatsDto =
    repository.profile(authorId)
