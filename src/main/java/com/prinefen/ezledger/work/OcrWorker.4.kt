package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.domain.ai.WatermarkOverlayOcrEngine

class OcrWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    // Stores the result of a watermark check: confirmed results update the business
    // evidence and may re-queue related receipts, while unconfirmed results clear
    // stale evidence and reset the watermark flag of the image analysis when no
    // evidence remains.
    private suspend fun persistWatermarkVerification(
        repository: EzLedgerRepository,
        mediaId: Long,
        overlay: WatermarkOverlayOcrEngine.Result?,
        ledgerIsReceipt: Boolean,
        semanticMaterialType: MaterialType?,
    ) {
        // A null result stores nothing and records no metric.
        overlay ?: return
        val db = repository.database
        if (overlay.confirmed) {
            val watermarkEvidenceChanged = repository.applyWatermarkBusinessEvidence(
                mediaId = mediaId,
                rawText = overlay.rawText,
                confirmed = true,
                confidence = overlay.confidence,
                reason = overlay.reason,
            )
            // Nearby receipts are re-queued only when the evidence actually changed, this media is
            // not a receipt, and no semantic material type was assigned.
            val requeuedCount = if (watermarkEvidenceChanged && !ledgerIsReceipt && semanticMaterialType == null) {
                repository.requeueNearbyReceiptAssociationsForEvidence(mediaId)
            } else {
                0
            }
            RuntimeMetrics.record(
                applicationContext,
                "watermark_spatial_ocr",
                "DETECTOR_CONFIRMED",
                1L,
                note = "media=$mediaId;reason=${overlay.reason};confidence=${overlay.confidence};evidenceChanged=$watermarkEvidenceChanged",
            )
            // Reconciliation is scheduled only if something changed, so repeating an identical
            // confirmation enqueues no work.
            if (watermarkEvidenceChanged || requeuedCount > 0) {
                WorkScheduler.enqueueJournalProjectionReconcile(applicationContext)
            }
        } else {
            repository.discardUnverifiedWatermarkEvidence(mediaId)
            // The flag is cleared only when discarding left no evidence row for this media; if
            // other evidence survives, the flag stays set.
            if (db.watermarkEvidenceDao().get(mediaId) == null) {
                // The row is written only when the flag is set, leaving updatedAt untouched
                // otherwise.
                db.imageAnalysisDao().get(mediaId)?.takeIf { it.timestampWatermarkLikely }?.let {
                    db.imageAnalysisDao().upsert(
                        it.copy(
                            timestampWatermarkLikely = false,
                            updatedAt = System.currentTimeMillis(),
                        ),
                    )
                }
            }
            RuntimeMetrics.record(
                applicationContext,
                "watermark_spatial_ocr",
                "REJECTED",
                1L,
                note = "media=$mediaId;${overlay.reason}",
            )
        }
    }
}
