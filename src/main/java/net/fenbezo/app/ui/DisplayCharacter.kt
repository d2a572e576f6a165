/*
 * One character to draw, with its index, style and row, which defaults to 0.
 */
package net.fenbezo.app.ui

import net.fenbezo.app.data.CharacterStyleDto

data class DisplayCharacter(
    val index: Int,
    val value: String,
    val style: CharacterStyleDto,
    val row: Int = 0,
)
