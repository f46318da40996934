package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.domain.ai.WatermarkOverlayOcrEngine
import kotlin.collections.maxOrNull
import kotlin.collections.minOrNull
import kotlin.text.Regex
import kotlin.text.toDoubleOrNull

class OcrWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    private data class WatermarkGate(
        val confirmed: Boolean,
        val overlay: WatermarkOverlayOcrEngine.Result?,
    )

    // True when total-like lines carry at least two distinct amounts that differ by 0.02 or more.
    private fun hasAmountCandidateConflict(text: String): Boolean {
        /**
         * The lookahead skips any line that mentions subtotal, so "Subtotal 9.00" is never taken
         * as a total. Lines are matched whole after trimming.
         */
        val strongTotal = Regex(
            "(?i)^(?!.*sub\\s*total)(?=.*\\b(grand\\s+total|amount\\s+due|balance\\s+due|order\\s+total|total\\s+charge|total\\s+purchase|final\\s+total|total)\\b).*$",
        )
        val monetary = Regex(
            "(?i)(?:(?:USD|US\\$|CAD|CA\\$|AUD|A\\$|HKD|HK\\$|TWD|NT\\$|SGD|S\\$|CNY|RMB|CN[¥￥]|JPY|JP[¥￥]|EUR|GBP|KRW)|[$¥￥€£₩])?\\s*(\\d{1,7}(?:[, ]\\d{3})*[.,]\\d{2})",
        )
        /**
         * Amounts are deduplicated to the cent, so "$12.50" and "USD 12.50" count once. For
         * example, 12.50 and 13.00 differ by 0.50, which is a conflict.
         */
        val values = text.lineSequence()
            .map(String::trim)
            .filter { strongTotal.matches(it) }
            .flatMap { line ->
                monetary.findAll(line).mapNotNull { match ->
                    match.groupValues[1]
                        .replace(" ", "")
                        .replace(",", "")
                        .toDoubleOrNull()
                }
            }
            .filter { it > 0.0 }
            .distinctBy { kotlin.math.round(it * 100.0).toLong() }
            .toList()
        /**
         * Zero or one distinct amount cannot conflict.
         */
        if (values.size < 2) return false
        return (values.maxOrNull() ?: return false) - (values.minOrNull() ?: return false) >= 0.02
    }

    private companion object
}
