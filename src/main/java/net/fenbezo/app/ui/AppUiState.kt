/*
 * Holds the whole app screen state as one immutable value: the session and user, the selected tab,
 * the lists of works, favorites and gallery items, open panels, the update offer, and the Create
 * tab's draft. As a data class, it is changed by copying it with new field values.
 */
package net.fenbezo.app.ui

import net.fenbezo.app.data.CharacterStyleDto
import net.fenbezo.app.data.GalleryWorkDto
import net.fenbezo.app.data.MembershipDto
import net.fenbezo.app.data.MobileUpdateDto
import net.fenbezo.app.data.ProfileStatsDto
import net.fenbezo.app.data.SystemNotificationDto
import net.fenbezo.app.data.UserDto
import net.fenbezo.app.data.UserSettingsDto
import net.fenbezo.app.data.WorkDto

/**
 * Defaults describe the first frame: booting is true, nothing is busy, the Create tab is selected,
 * every list and map is empty, and every nullable field starts as null.
 */
data class AppUiState(
    val booting: Boolean = true,
    val busy: Boolean = false,
    val user: UserDto? = null,
    val rememberedEmail: String = "",
    val selectedTab: MainTab = MainTab.CREATE,
    val works: List<WorkDto> = emptyList(),
    val favorites: List<WorkDto> = emptyList(),
    val gallery: List<GalleryWorkDto> = emptyList(),
    val membership: MembershipDto? = null,
    val profile: ProfileStatsDto? = null,
    val settings: UserSettingsDto? = null,
    val galleryHot: Boolean = false,
    val showFavorites: Boolean = false,
    val detail: WorkDetailState? = null,
    val settingsOpen: Boolean = false,
    val updateOffer: MobileUpdateDto? = null,
    val updateDownloadProgress: Int? = null,
    val notifications: List<SystemNotificationDto> = emptyList(),
    val creatorTitle: String = "",
    val creatorText: String = "",
    val creatorFont: String = "wangxizhi-kaijian",
    val creatorMode: String = "FONT",
    val creatorPublic: Boolean = false,
    val creatorStyles: Map<Int, CharacterStyleDto> = emptyMap(),
    /** The own work the Create tab is editing; null while it writes a new one. */
    val creatorEditing: WorkDto? = null,
    val poemAnalysis: String? = null,
    val message: String? = null,
)
