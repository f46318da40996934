/*
 * Turns a media item into ReceiptVisualInfo: analyze stages the media as a local file, runs
 * on-device recognition on the IO dispatcher and hands the page to read. read works only on the
 * lines' text and confidence, using regexes for total lines, money amounts, document type and
 * category. It flags the result for review when a receipt has no total or the mean confidence is
 * low.
 */
package com.prinefen.ezledger.domain.ai

import android.content.Context
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import java.io.Closeable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import stubs.ocr.OnDeviceTextRecognizer
import stubs.ocr.RecognizedPage

/** Recognizes a receipt's text on the device and reads its type, vendor, total and category. */
class ReceiptOcrEngine(private val context: Context) : Closeable {
    /**
     * runInterruptible lets cancellation interrupt the blocking copy and recognition; staging uses
     * the context parameter, not the constructor's.
     */
    suspend fun analyze(context: Context, media: MediaFileEntity): ReceiptVisualInfo = runInterruptible(Dispatchers.IO) {
        read(OnDeviceTextRecognizer.recognize(OcrPreprocessCache.stage(context, media.id.toString(), media.uri)))
    }

    /** The recognizer keeps nothing open between pictures. */
    override fun close() = Unit

    companion object {
        /**
         * The lookaheads reject any line with a subtotal marker, so "Subtotal 10.00" never counts
         * as a total, while "Grand Total 12.50" does.
         */
        private val totalLine = Regex(
            "(?i)^(?!.*sub\\s*total)(?!.*小计).*(grand\\s+total|amount\\s+due|balance\\s+due|total|合计|总计|实付|应付|实收)",
        )
        /**
         * An amount needs exactly two decimal digits after '.' or ','; the trailing lookahead
         * means "12.345" yields no amount at all.
         */
        private val amount = Regex("(\\d{1,7}(?:,\\d{3})*[.,]\\d{2})(?!\\d)")
        /**
         * Order matters: the first signal found anywhere in the text wins, so a page mentioning
         * both "invoice" and "total" is an INVOICE.
         */
        private val typeSignals = listOf(
            DocumentType.INVOICE to Regex("(?i)invoice|发票"),
            DocumentType.UTILITY_BILL to Regex("(?i)electricity|water\\s+bill|utility|电费|水费|燃气费"),
            DocumentType.QUOTE to Regex("(?i)quotation|\\bquote\\b|报价"),
            DocumentType.RECEIPT to Regex("(?i)receipt|\\btotal\\b|小票|收据|合计|总计|实付"),
        )
        private val categories = listOf(
            "餐饮" to Regex("(?i)restaurant|cafe|coffee|latte|餐|饭|咖啡|茶"),
            "交通" to Regex("(?i)taxi|parking|fuel|petrol|出租|停车|加油|打车"),
            "住宿" to Regex("(?i)hotel|inn|酒店|宾馆"),
            "办公" to Regex("(?i)office|stationery|print|办公|文具|打印"),
        )

        /** Reads the fields of a receipt from its recognized lines. */
        fun read(page: RecognizedPage): ReceiptVisualInfo {
            val lines = page.lines.map { it.text.trim() }.filter { it.isNotEmpty() }
            val text = lines.joinToString("\n")
            // The confidence averages over every recognized line, including blank ones dropped
            // from the text; a page with no lines gives 0.
            val confidence = if (page.lines.isEmpty()) 0f else page.lines.map { it.confidence }.average().toFloat()
            // The first total line that holds an amount wins, and within it the last amount, so
            // "TOTAL 1.50 x 3 = 4.50" gives 4.50.
            val total = lines.filter { totalLine.containsMatchIn(it) }
                .firstNotNullOfOrNull { line -> amount.findAll(line).lastOrNull()?.groupValues?.get(1) }
            // Thousands commas are removed before moving the point two places, so "1,234.50"
            // becomes 123450 fen.
            val amountFen = total?.replace(",", "")?.toBigDecimalOrNull()?.movePointRight(2)?.toLong()
            val type = if (text.isBlank()) DocumentType.OTHER else {
                typeSignals.firstOrNull { it.second.containsMatchIn(text) }?.first ?: DocumentType.OTHER
            }
            // The vendor is the first line with at least two letters and no amount, such as a
            // store name heading the receipt; it is blanked below when the type is OTHER.
            val vendor = lines.firstOrNull { line -> line.count { it.isLetter() } >= 2 && amount.find(line) == null }.orEmpty()
            // Two conditions each add a reason: a RECEIPT with no parsed total, and non-blank text
            // whose mean confidence is under 0.6. The reasons are joined with a full-width
            // semicolon.
            val reasons = listOfNotNull(
                "未识别到合计金额".takeIf { type == DocumentType.RECEIPT && amountFen == null },
                "识别置信度低".takeIf { text.isNotBlank() && confidence < 0.6f },
            )
            return ReceiptVisualInfo(
                rawText = text,
                documentType = type,
                vendor = if (type == DocumentType.OTHER) "" else vendor,
                amountFen = amountFen,
                category = categories.firstOrNull { it.second.containsMatchIn(text) }?.first,
                reviewReason = reasons.joinToString("；"),
                confidence = confidence,
            )
        }
    }
}
