// Part of the app's replacement server (see StubServer.kt): the poem endpoints over the small set
// of classical poems in stubs/resources/stubserver/poems.json.
package net.fenbezo.stubserver

import java.util.Random

internal class Poems(private val all: List<Poem>, private val random: Random = Random()) {
    class Poem(val title: String, val author: String, val lines: List<String>) {
        /** Title, dynasty·author line, then the body, one line each: the form the app shows. */
        val text get() = (listOf(title, author) + lines).joinToString("\n")
        val body get() = normalize(lines.joinToString(""))
        val clauses get() = lines.flatMap(::clausesOf)
    }

    fun random(): Poem = all[random.nextInt(all.size)]

    /** The poem sharing the most characters with the requirement; a random one when none shares any. */
    fun generate(requirement: String): Poem {
        val wanted = normalize(requirement).toSet()
        val best = all.maxBy { poem -> (normalize(poem.title) + poem.body).toSet().count { it in wanted } }
        return if ((normalize(best.title) + best.body).none { it in wanted }) random() else best
    }

    /**
     * The poem whose title or text holds the query; failing that, one with a whole clause inside
     * the query, as a photo or a recording gives text around the poem's own.
     */
    fun match(query: String): Poem? {
        val wanted = normalize(query)
        if (wanted.isEmpty()) return null
        return all.firstOrNull { normalize(it.title).contains(wanted) || it.body.contains(wanted) }
            ?: all.firstOrNull { poem -> poem.clauses.any { it.length >= 4 && wanted.contains(it) } }
    }

    fun known(text: String): Poem? = normalize(text).let { wanted -> all.firstOrNull { wanted.contains(it.body) } }

    /** A note computed from the text: the form from its clause count and lengths, and the source when known. */
    fun analyze(text: String): String? {
        val source = known(text)
        val lines = text.lines().map(String::trim).filter(String::isNotEmpty)
        // A first line with no punctuation is a title; a following line with '·' names the author.
        val header = when {
            source != null || lines.size < 2 || clausesOf(lines[0]).size > 1 -> 0
            lines[1].contains('·') -> 2
            else -> 1
        }
        val clauses = source?.clauses ?: lines.drop(header).flatMap(::clausesOf)
        if (clauses.isEmpty()) return null
        val lengths = clauses.map { it.length }.distinct()
        val form = when {
            lengths == listOf(5) && clauses.size == 4 -> "五言绝句"
            lengths == listOf(7) && clauses.size == 4 -> "七言绝句"
            lengths == listOf(5) && clauses.size == 8 -> "五言律诗"
            lengths == listOf(7) && clauses.size == 8 -> "七言律诗"
            lengths.size == 1 -> "${lengths[0]}字一句的齐言诗"
            else -> "长短句（词或杂言）"
        }
        return buildString {
            source?.let { append("《${it.title}》 ${it.author}\n") }
            append("体裁：$form\n")
            append("共 ${clauses.size} 句、${clauses.sumOf { it.length }} 字")
            if (clauses.size % 2 == 0 && lengths.size == 1) append("，两句一联，共 ${clauses.size / 2} 联")
        }
    }

    companion object {
        fun normalize(value: String) = value.filter(Char::isLetterOrDigit)

        fun clausesOf(line: String) =
            line.split(Regex("[，,。.！!？?；;：:、]+")).map(::normalize).filter(String::isNotEmpty)
    }
}
