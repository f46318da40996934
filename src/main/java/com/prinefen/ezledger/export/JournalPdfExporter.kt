/*
 * Turns one journal day into a PDF in the app's exports folder. export runs on the IO dispatcher.
 * It gets the day's receipts from the repository, builds text lines and passes them to textPdf.
 * textPdf writes the PDF objects by hand and records each object's byte offset for the xref table.
 */
package com.prinefen.ezledger.export

import android.content.Context
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.JournalDay
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes a day's journal, its receipts and items, to a PDF file in the app's files. */
object JournalPdfExporter {
    suspend fun export(context: Context, repository: EzLedgerRepository, day: JournalDay): File = withContext(Dispatchers.IO) {
        // The UTC day label goes into both the title and the file name, so exporting the same day
        // again overwrites the earlier file.
        val date = dayLabel(day.dayUtcMs)
        val receipts = repository.receiptsFor(day.items)
        val lines = buildList {
            add(I18n.t("export.pdf_title", "date" to date))
            add(I18n.t("journal.type") + ": " + I18n.t("journal.type.${day.journalType}"))
            add("")
            add(I18n.t("export.receipts", "count" to receipts.size))
            receipts.forEach { receipt ->
                val amount = receipt.amountFen?.let { "%d.%02d".format(it / 100, it % 100) } ?: "-"
                add("  ${receipt.vendor.ifBlank { "-" }}   $amount   ${receipt.category.orEmpty()}")
            }
            add("")
            add(I18n.t("export.items", "count" to day.items.size))
            day.items.forEach { add("  ${it.displayName}") }
        }
        File(context.filesDir, "exports").apply { mkdirs() }.resolve("journal-$date.pdf").apply { writeBytes(textPdf(lines)) }
    }

    /**
     * Locale.ROOT and UTC keep the label the same whatever the device's language or time zone.
     */
    fun dayLabel(dayUtcMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(dayUtcMs))

    /**
     * A plain A4 text PDF: ASCII lines in Helvetica, other lines in the standard Chinese font
     * STSong-Light (not embedded; readers supply it).
     */
    private fun textPdf(lines: List<String>): ByteArray {
        // At 52 lines per page, 120 lines give pages of 52, 52 and 16, and an empty list still
        // gives one empty page.
        val pages = lines.chunked(LINES_PER_PAGE).ifEmpty { listOf(emptyList()) }
        // Object numbers are list positions plus one. Objects 1 to 5 are fixed, so page i is
        // object 6 + 2i and its content is 7 + 2i, as the Kids array assumes.
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${6 + 2 * it} 0 R" }}] >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts [5 0 R] >>",
            "<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light" +
                " /CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >>" +
                " /FontDescriptor << /Type /FontDescriptor /FontName /STSong-Light /Flags 6" +
                " /FontBBox [-25 -254 1000 880] /ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >> >>",
        )
        pages.forEach { pageLines ->
            val content = buildString {
                // Text starts at (50, 790) with 14-point leading, and T* steps down one line each
                // time, so the 52nd line lands near y 76.
                append("BT 14 TL 50 790 Td\n")
                pageLines.forEach { line ->
                    if (line.all { it.code in 32..126 }) {
                        // Backslashes are escaped first, so the backslashes added before
                        // parentheses are not doubled.
                        val escaped = line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                        append("/F1 11 Tf ($escaped) Tj T*\n")
                    } else {
                        // UTF-16BE bytes written as hex match the UCS-2 encoding, e.g. é becomes
                        // <00E9>.
                        val hex = line.toByteArray(Charsets.UTF_16BE).joinToString("") { "%02X".format(it) }
                        append("/F2 11 Tf <$hex> Tj T*\n")
                    }
                }
                append("ET")
            }
            // objects.size still counts only the objects before this page, so on the first page
            // size is 5, the page is object 6 and its content is 7.
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842]" +
                " /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents ${objects.size + 2} 0 R >>"
            objects += "<< /Length ${content.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$content\nendstream"
        }
        val out = ByteArrayOutputStream()
        fun write(text: String) = out.write(text.toByteArray(Charsets.ISO_8859_1))
        write("%PDF-1.4\n")
        val offsets = objects.mapIndexed { index, body ->
            out.size().also { write("${index + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = out.size()
        write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Each xref entry is exactly 20 bytes: a 10-digit offset, generation 00000 and the in-use
        // flag.
        offsets.forEach { write("%010d 00000 n \n".format(it)) }
        write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    private const val LINES_PER_PAGE = 52
}
