/*
 * One piece of a poem line; a non-null blankId marks a blank.
 */
package net.fenbezo.app.ui

data class PoemClozeSegment(val text: String, val blankId: Int? = null)
