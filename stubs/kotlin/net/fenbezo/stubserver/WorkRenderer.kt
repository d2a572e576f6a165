// Part of the app's replacement server (see StubServer.kt): draws a work's text as a PNG or a PDF
// page (title on top, one clause a row, as the app's preview lays it out) and one character as a
// GIF, with the font file the server is given.
package net.fenbezo.stubserver

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory

internal class WorkRenderer(fontFile: File) {
    private val font = Font.createFont(Font.TRUETYPE_FONT, fontFile)

    /** Paper, ink and grid colours of each export template. */
    private class Template(val paper: Color, val ink: Color, val grid: Color?)

    private val templates = mapOf(
        "classic" to Template(Color(0xF7F5F0), Color(0x1F1E1B), null),
        "grid" to Template(Color(0xFFFDF8), Color(0x1F1E1B), Color(0xB8342B)),
        "dark" to Template(Color(0x1F1E1B), Color(0xF0F2F1), null),
    )

    fun isTemplate(name: String) = name in templates

    fun png(title: String, text: String, template: String, hd: Boolean, a4: Boolean, compact: Boolean): ByteArray =
        encode(draw(title, text, templates.getValue(template), hd, a4, compact), "png")

    fun pdf(title: String, text: String, template: String, a4: Boolean, compact: Boolean): ByteArray =
        PDDocument().use { document ->
            val image = draw(title, text, templates.getValue(template), false, a4, compact)
            val pdfImage = LosslessFactory.createFromImage(document, image)
            // 96 dpi pixels to 72 dpi points, unless the page is A4.
            val box = if (a4) PDRectangle.A4 else PDRectangle(image.width * 0.75f, image.height * 0.75f)
            val page = PDPage(box)
            document.addPage(page)
            PDPageContentStream(document, page).use { it.drawImage(pdfImage, 0f, 0f, box.width, box.height) }
            ByteArrayOutputStream().also(document::save).toByteArray()
        }

    fun gif(character: String): ByteArray {
        val image = BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, 160, 160)
        drawCentered(g, character, 0, 0, 160, 160, Color.BLACK, 120)
        g.dispose()
        return encode(image, "gif")
    }

    private fun draw(title: String, text: String, template: Template, hd: Boolean, a4: Boolean, compact: Boolean): BufferedImage {
        val lines = text.lines().map(String::trim).filter(String::isNotEmpty)
        // The text's own first line is its title when it has several lines and no punctuation.
        var body = if (lines.size > 1 && Poems.clausesOf(lines[0]).size == 1 && lines[0] == title.trim()) lines.drop(1) else lines
        // A dynasty·author line goes beside the title.
        val author = body.firstOrNull()?.takeIf { body.size > 1 && '·' in it }
        if (author != null) body = body.drop(1)
        val heading = listOfNotNull(title, author).joinToString("  ")
        val rows = body.flatMap { Poems.clausesOf(it).ifEmpty { listOf(it) }.flatMap { row -> row.chunked(7) } }
        var cell = if (hd) 128 else 64
        var margin = if (compact) cell / 4 else cell
        val columns = maxOf(1, rows.maxOfOrNull { it.length } ?: 1, (heading.length + 1) / 2)
        var width = columns * cell + margin * 2
        var height = (rows.size + 1) * cell + margin * 2
        if (a4) {
            // A4 at 150 dpi (300 dpi when hd); the grid shrinks to fit the page.
            val pageWidth = if (hd) 2480 else 1240
            val pageHeight = pageWidth * 297 / 210
            margin = pageWidth / if (compact) 24 else 10
            cell = minOf((pageWidth - margin * 2) / columns, (pageHeight - margin * 2) / (rows.size + 1), if (hd) 320 else 160)
            width = pageWidth
            height = pageHeight
        }
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = template.paper
        g.fillRect(0, 0, width, height)
        drawCentered(g, heading, 0, margin, width, cell, template.ink, cell / 2)
        rows.forEachIndexed { row, characters ->
            val left = (width - characters.length * cell) / 2
            characters.forEachIndexed { column, character ->
                val x = left + column * cell
                val y = margin + (row + 1) * cell
                template.grid?.let {
                    g.color = it
                    g.stroke = BasicStroke(maxOf(1f, cell / 64f))
                    g.drawRect(x, y, cell, cell)
                    g.drawLine(x + cell / 2, y, x + cell / 2, y + cell)
                    g.drawLine(x, y + cell / 2, x + cell, y + cell / 2)
                }
                drawCentered(g, character.toString(), x, y, cell, cell, template.ink, cell * 3 / 4)
            }
        }
        g.dispose()
        return image
    }

    private fun drawCentered(g: Graphics2D, text: String, x: Int, y: Int, width: Int, height: Int, ink: Color, size: Int) {
        g.font = font.deriveFont(size.toFloat())
        g.color = ink
        val metrics = g.fontMetrics
        g.drawString(text, x + (width - metrics.stringWidth(text)) / 2, y + (height + metrics.ascent - metrics.descent) / 2)
    }

    private fun encode(image: BufferedImage, format: String) =
        ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
}
