/*
 * Carries one user's settings screen data: profile basics, membership, the font and theme options
 * with the current pick of each, and optional payment QR values.
 */
package net.fenbezo.app.data

data class UserSettingsDto(
    val userId: Long,
    val nickname: String,
    val avatarUrl: String?,
    val membershipLevel: String,
    val membershipLabel: String,
    val fonts: List<FontOptionDto>,
    val defaultFont: String,
    val themes: List<ThemeOptionDto>,
    val selectedTheme: String,
    val paymentQrWechat: String?,
    val paymentQrAlipay: String?,
)
