package net.fenbezo.app.ui

import kotlin.random.Random

fun createPoemCloze(
    text: String,
    seed: Long
): PoemClozeExercise {
    val allLines =
        text
            .lines()
            .map(String::trim)
            .filter(String::isNotBlank)
    // Blank input gives an exercise with no lines and no answers.
    if (allLines.isEmpty()) return PoemClozeExercise(emptyList())
    // Skip the title line and, if present, an author/dynasty line.
    val headerEnd =
        when {
            allLines.size <= 1 -> 0
            allLines[1].contains('·') -> 2
            // The dynasty stands alone or set off by brackets, a colon or a space ("唐 李白", "李白（唐）"),
            // so a verse line with a character such as 明 or 清 is not taken for a header.
            Regex("(?:.*[\\[（(【〔\\s])?(?:先秦|战国|秦|汉|魏|晋|南北朝|隋|唐|宋|元|明|清)(?:代|朝)?(?:[\\]）)】〕:：\\s].*)?").matches(allLines[1]) -> 2
            else -> 1
        }
    // minOf keeps the last line as body. With two lines and an author line, headerEnd 2 becomes
    // drop(1).
    val bodyLines = allLines.indices.drop(minOf(headerEnd, allLines.lastIndex))
    // At least two letters or digits are needed for the 2-to-4 character run below.
    val eligible = bodyLines.filter { normalizePoemAnswer(allLines[it]).length >= 2 }
    if (eligible.isEmpty()) {
        // With no usable line, the poem is returned unchanged and has no blanks.
        return PoemClozeExercise(allLines.map { listOf(PoemClozeSegment(it)) })
    }
    // The same seed always produces the same exercise.
    val random = Random(seed)
    val blankRanges = mutableMapOf<Int, MutableList<IntRange>>()
    // Either blank out one whole line, or a short run of characters in up to three lines.
    if (eligible.size > 1 && random.nextBoolean()) {
        val lineIndex = eligible.random(random)
        blankRanges.getOrPut(lineIndex) { mutableListOf() }.add(allLines[lineIndex].indices)
    } else {
        val count = random.nextInt(1, minOf(3, eligible.size) + 1)
        eligible.shuffled(random).take(count).forEach { lineIndex ->
            val line = allLines[lineIndex]
            val chars =
                line
                    .indices
                    .filter { line[it].isLetterOrDigit() }
            // The run length is between 2 and min(4, letter count). It spans the first to the last
            // chosen letter, so punctuation between them joins the blank.
            val length = random.nextInt(2, minOf(4, chars.size) + 1)
            val start = random.nextInt(0, chars.size - length + 1)
            blankRanges.getOrPut(lineIndex) { mutableListOf() }.add(chars[start]..chars[start + length - 1])
        }
    }
    // Blank ids run from 0 across the whole poem in line order.
    var nextId = 0
    val structuredLines =
        allLines.mapIndexed { lineIndex, line ->
            val ranges = blankRanges[lineIndex].orEmpty().sortedBy { it.first }
            if (ranges.isEmpty()) return@mapIndexed listOf(PoemClozeSegment(line))
            val segments = mutableListOf<PoemClozeSegment>()
            var start = 0
            ranges.forEach { range ->
                if (range.first > start) {
                    segments.add(PoemClozeSegment(line.substring(start, range.first)))
                }
                segments.add(PoemClozeSegment(line.substring(range.first, range.last + 1), nextId))
                nextId += 1
                start = range.last + 1
            }
            if (start < line.length) segments.add(PoemClozeSegment(line.substring(start)))
            segments
        }
    return PoemClozeExercise(structuredLines)
}

fun normalizePoemAnswer(value: String): String = value.filter(Char::isLetterOrDigit).lowercase()
