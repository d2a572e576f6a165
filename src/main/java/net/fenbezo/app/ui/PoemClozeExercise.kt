/*
 * Holds poem lines as segments and maps each blank id to its answer text.
 */
package net.fenbezo.app.ui

data class PoemClozeExercise(val lines: List<List<PoemClozeSegment>>) {
    val answers: Map<Int, String> =
        lines
            .flatten()
            .filter { it.blankId != null }
            .associate { segment -> segment.blankId!! to segment.text }
}
