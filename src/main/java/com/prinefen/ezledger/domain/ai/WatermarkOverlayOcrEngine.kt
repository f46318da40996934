package com.prinefen.ezledger.domain.ai

import android.content.Context
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.util.WatermarkEvidenceParser
import java.io.Closeable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import stubs.ocr.OnDeviceTextRecognizer

/**
 * Reads the text a watermark camera lays over a photo: sparse text in the bands along the top
 * and bottom edges, where such cameras put their stamp.
 */
class WatermarkOverlayOcrEngine(private val context: Context) : Closeable {
    data class Result(
        val confirmed: Boolean,
        val reason: String,
        val rawText: String,
        val confidence: Float,
    )

    /** The overlay's text, for a picture whose main recognition found nothing. */
    suspend fun analyze(context: Context, media: MediaFileEntity): ReceiptVisualInfo {
        val (text, confidence) = edgeText(media.id.toString(), media.uri)
        return ReceiptVisualInfo(
            rawText = text,
            documentType = DocumentType.OTHER,
            vendor = "",
            amountFen = null,
            category = null,
            reviewReason = if (text.isBlank()) "" else "仅识别到水印文字",
            confidence = confidence,
        )
    }

    /**
     * Confirms a watermark-camera stamp: a date and a time in the edge bands, or, where the picture
     * already looked like one ([visualPrior]), a date or time beside a stamp anchor.
     */
    suspend fun inspect(uri: String, visualPrior: Boolean): Result {
        val (text, confidence) = edgeText("u" + uri.hashCode().toUInt(), uri)
        val hasDate = datePattern.containsMatchIn(text)
        val hasClock = clockPattern.containsMatchIn(text)
        val reason = when {
            text.isBlank() -> "NO_EDGE_TEXT"
            hasDate && hasClock -> "EDGE_DATE_TIME"
            visualPrior && (hasDate || hasClock) && WatermarkEvidenceParser.hasOverlayAnchorCandidate(text) -> "VISUAL_PRIOR_ANCHOR"
            else -> "NO_DATE_TIME_STAMP"
        }
        return Result(reason == "EDGE_DATE_TIME" || reason == "VISUAL_PRIOR_ANCHOR", reason, text, confidence)
    }

    /** The recognizer keeps nothing open between pictures. */
    override fun close() = Unit

    /** The sparse text of the edge bands, and its mean confidence (0 without text). */
    private suspend fun edgeText(key: String, uri: String): Pair<String, Float> {
        val page = runInterruptible(Dispatchers.IO) {
            OnDeviceTextRecognizer.recognize(OcrPreprocessCache.stage(context, key, uri), sparse = true)
        }
        val band = page.lines.filter { line ->
            line.text.isNotBlank() && (line.bottom <= page.height * TOP_BAND || line.top >= page.height * (1 - BOTTOM_BAND))
        }
        val confidence = band.map { it.confidence }.average().takeIf { !it.isNaN() }?.toFloat() ?: 0f
        return band.joinToString("\n") { it.text } to confidence
    }

    private companion object {
        const val TOP_BAND = 0.25
        const val BOTTOM_BAND = 0.35
        val datePattern = Regex("""20\d{2}\s*[-./年]\s*\d{1,2}\s*[-./月]\s*\d{1,2}""")
        val clockPattern = Regex("""(?<!\d)(?:[01]?\d|2[0-3])[:：][0-5]\d(?!\d)""")
    }
}
