/*
 * Fetches practice submissions for a slug from the repository and returns that list directly.
 */
package net.fenbezo.app.ui

import net.fenbezo.app.data.PracticeSubmissionDto

internal suspend fun AppViewModel.fetchDetailSubmissions(slug: String): List<PracticeSubmissionDto> =
    repository.practiceSubmissions(slug)
