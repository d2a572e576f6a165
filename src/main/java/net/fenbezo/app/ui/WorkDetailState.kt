package net.fenbezo.app.ui

import net.fenbezo.app.data.FavoriteStatusDto
import net.fenbezo.app.data.PracticeSubmissionDto
import net.fenbezo.app.data.ProfileStatsDto
import net.fenbezo.app.data.WorkDto

/**
 * isFavorite defaults to true only when kind is FAVORITE; a caller can still pass any value.
 */
data class WorkDetailState(
    val work: WorkDto,
    val kind: DetailKind,
    val isFavorite: Boolean = kind == DetailKind.FAVORITE,
    val submissions: List<PracticeSubmissionDto> = emptyList(),
    val authorProfile: ProfileStatsDto? = null,
    /** Whether a PUBLIC work may be added to the favourites, and whether it is the user's own. */
    val favoriteStatus: FavoriteStatusDto? = null,
)
