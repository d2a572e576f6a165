/*
 * Pairs a font type with a render mode, both plain strings.
 */
package net.fenbezo.app.data

data class CharacterStyleDto(
    val fontType: String,
    val renderMode: String,
)
