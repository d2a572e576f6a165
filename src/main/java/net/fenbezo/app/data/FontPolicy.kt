/*
 * Restricts font ids to a fixed built-in set and makes sure font lists contain a xuanzongti entry.
 */
package net.fenbezo.app.data

object FontPolicy {
    const val DEFAULT_FONT_ID = "wangxizhi-kaijian"
    val selectableBuiltInIds = setOf("wangxizhi-kaijian", "wangxizhi-xingshu", "xuanzongti")

    /**
     * Any id outside selectableBuiltInIds falls back to DEFAULT_FONT_ID, so "foo" becomes
     * "wangxizhi-kaijian".
     */
    fun normalizeBuiltIn(fontId: String): String =
        fontId.takeIf { it in selectableBuiltInIds } ?: DEFAULT_FONT_ID

    fun withBundledFonts(fonts: List<FontOptionDto>): List<FontOptionDto> =
        if (fonts.any { it.id == "xuanzongti" }) {
            fonts
        } else {
            fonts + FontOptionDto(
                id = "xuanzongti",
                label = "玄宗体",
                cssClass = "font-xuanzongti",
                membershipRequired = "FREE",
                available = true,
                enabled = true,
                defaultFont = false,
                gifMode = false
            )
        }
}
