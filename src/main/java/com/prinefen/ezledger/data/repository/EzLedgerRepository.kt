/*
 * Connects the MediaStore scanner, the Room tables and the workers. Scans persist pages into
 * media_file and queue a CLASSIFY task for each new image. The classify step hands images to OCR,
 * and OCR results become document analysis and, for receipts and invoices, receipt rows. Later
 * stages queue cloud AI and association tasks and keep watermark evidence. Workers wait on a
 * start-up gate the application releases, and the journal view is derived live from two Room
 * flows.
 */
package com.prinefen.ezledger.data.repository

import android.content.Context
import android.os.Environment
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.EzLedgerDatabase
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.JournalDayEntity
import com.prinefen.ezledger.data.local.entity.MaterialAttributeEntity
import com.prinefen.ezledger.data.local.entity.MediaChangeQueueEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.local.entity.ScanCheckpointEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.data.scanner.MediaStoreScanner
import com.prinefen.ezledger.diagnostics.PipelineCoordinator
import com.prinefen.ezledger.domain.ai.ReceiptVisualInfo
import com.prinefen.ezledger.domain.model.ScannedMedia
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine

data class AppSettings(val aiSmartRecognitionEnabled: Boolean)

/**
 * autoImported always equals inserted, since every new row is stored as imported.
 */
data class ScanSummary(
    val discovered: Int = 0,
    val inserted: Int = 0,
    val autoImported: Int = 0,
    val queuedImages: Int = 0,
    val queuedDocuments: Int = 0,
)

/**
 * A UTC day start in milliseconds, with its journal type and the active media whose taken time
 * falls on that day.
 */
data class JournalDay(val dayUtcMs: Long, val journalType: String, val items: List<MediaFileEntity>)

class EzLedgerRepository(
    context: Context,
    val database: EzLedgerDatabase,
    private val scanner: MediaStoreScanner,
) {
    private val prefs = context.getSharedPreferences("ezledger_settings", Context.MODE_PRIVATE)
    /**
     * Completed once by completeStartupPolicy; a later complete has no effect, and await returns
     * at once after the first.
     */
    private val startupPolicy = CompletableDeferred<Unit>()
    private val mediaDao = database.mediaDao()
    private val taskDao = database.processingTaskDao()
    private val ledgerDao = database.ledgerDao()

    val settings: Flow<AppSettings> =
        MutableStateFlow(AppSettings(prefs.getBoolean(KEY_AI_SMART_RECOGNITION, false)))

    /** Called by the application once its start-up is done; workers wait for it before touching data. */
    fun completeStartupPolicy() {
        startupPolicy.complete(Unit)
    }

    suspend fun awaitStartupPolicyForWorker() = startupPolicy.await()

    /**
     * The baseline row is saved only at the end of scanConfiguredDirectories, so a scan cut off
     * midway does not count.
     */
    suspend fun hasCompletedFullScan(): Boolean = mediaDao.checkpoint(FULL_SCAN_BASELINE) != null

    suspend fun hasIncompleteFullScanCheckpoint(): Boolean = mediaDao.incompleteCheckpointCount() > 0

    /**
     * Pages through every MediaStore collection from its checkpoint, then adds the files of the
     * direct walk that are readable, and records the full-scan baseline.
     */
    suspend fun scanConfiguredDirectories(): ScanSummary {
        // One scan id for every row touched in this run, stored as lastSeenScanId.
        val scanId = System.currentTimeMillis()
        var discovered = 0
        val results = mutableListOf<ScanPagePersistResult>()
        for (collection in scanner.fullScanCollectionNames()) {
            val checkpoint = mediaDao.checkpoint(collection)
            // A finished checkpoint restarts its collection from 0, so each full scan reads it
            // again; an unfinished one resumes, e.g. stored afterId 500 with complete false starts
            // after 500.
            var afterId = if (checkpoint != null && !checkpoint.complete) checkpoint.afterId else 0L
            do {
                val page = scanner.scanPage(collection, MediaStoreScanner.REQUIRED_ROOTS, afterId)
                // A failed page throws here, after earlier pages were persisted and checkpointed,
                // so the next full scan resumes from the saved afterId.
                check(page.complete) { "scan of $collection failed: ${page.error}" }
                discovered += page.items.size
                results += persist(page.items, scanId)
                afterId = page.nextAfterId
                // Saved after the page is persisted: a stop between the two rescans the page, and
                // persist matches those rows by sourceStableId instead of inserting them again.
                mediaDao.saveCheckpoint(ScanCheckpointEntity(collection, afterId, !page.hasMore, System.currentTimeMillis()))
            } while (page.hasMore)
        }
        val direct = scanner.scanDirectFallback()
        // Only direct-walk files that the scanner reports readable under external storage are
        // kept.
        val readable = scanner.readableFallbackUris(direct, Environment.getExternalStorageDirectory())
        val fallback = direct.filter { it.uri in readable }
        discovered += fallback.size
        results += persist(fallback, scanId)
        // Written last; its afterId holds the scan id, and hasCompletedFullScan checks only
        // whether this row exists.
        mediaDao.saveCheckpoint(ScanCheckpointEntity(FULL_SCAN_BASELINE, scanId, true, System.currentTimeMillis()))
        return summarize(discovered, results)
    }

    suspend fun enqueueMediaChangeUris(uris: List<String>) {
        val now = System.currentTimeMillis()
        // availableAt set to now makes each new row ready for the next claim at once.
        database.mediaChangeQueueDao().insert(uris.map { MediaChangeQueueEntity(uri = it, availableAt = now) })
    }

    suspend fun pendingMediaChangeCount(): Int = database.mediaChangeQueueDao().pendingCount()

    suspend fun readyMediaChangeCount(): Int = database.mediaChangeQueueDao().readyCount(System.currentTimeMillis())

    /** Leases up to [limit] queued changes, rescans their URIs and persists what they show. */
    suspend fun processQueuedMediaChanges(limit: Int): ScanSummary {
        val queueDao = database.mediaChangeQueueDao()
        val claimed = queueDao.claim(limit, MEDIA_CHANGE_LEASE_MS)
        if (claimed.isEmpty()) return ScanSummary()
        // All claimed URIs are rescanned in one call and persisted before any row is removed, so a
        // failure leaves the rows to be claimed again once the two-minute lease runs out.
        val items = scanner.scanChangedUris(claimed.map { it.uri }, MediaStoreScanner.REQUIRED_ROOTS)
        val result = persist(items, System.currentTimeMillis())
        for (row in claimed) {
            // A row is deleted only while its claim is still owned; a row whose lease passed to
            // another run is left for that run.
            val owned = database.fileDuplicateDao()
                .fenceOwnsClaim("media_change", row.id, row.leaseToken, System.currentTimeMillis())
            if (owned) queueDao.finish(row.id, row.leaseToken)
        }
        // discovered counts the items the scanner returned, which can differ from the number of
        // claimed rows.
        return summarize(items.size, listOf(result))
    }

    /**
     * Returns the ids of new rows, of known rows whose identityHash changed, and of new images and
     * new files that are neither image nor video.
     */
    private suspend fun persist(items: List<ScannedMedia>, scanId: Long): ScanPagePersistResult {
        val now = System.currentTimeMillis()
        val inserted = mutableListOf<Long>()
        val changed = mutableListOf<Long>()
        val images = mutableListOf<Long>()
        val documents = mutableListOf<Long>()
        for (item in items) {
            val known = mediaDao.bySourceStableId(item.sourceStableId)
            if (known != null) {
                // The row is updated either way, which refreshes lastSeenAt and lastSeenScanId for
                // files seen again.
                if (known.identityHash != item.identityHash) changed += known.id
                mediaDao.update(
                    known.copy(
                        identityHash = item.identityHash,
                        sizeBytes = item.sizeBytes,
                        sourceCreatedAt = item.sourceCreatedAt,
                        lastSeenAt = now,
                        lastSeenScanId = scanId,
                    ),
                )
                continue
            }
            // A file found by the direct walk that MediaStore already reported is the same file.
            if (item.uri.startsWith("file:") && mediaDao.countAtLocation(item.relativePath, item.displayName) > 0) continue
            val id = mediaDao.insert(newMedia(item, now, scanId))
            // An ignored insert returns -1, for example when a row with this sourceStableId was
            // stored after the lookup above; the item is then skipped.
            if (id <= 0) continue
            inserted += id
            // Only images get a CLASSIFY task; videos are neither queued nor counted, and every
            // other kind is only counted as a document.
            if (item.kind == MediaKind.IMAGE) {
                taskDao.insert(ProcessingTaskEntity(type = TaskType.CLASSIFY, entityId = id, priority = 50, availableAt = now))
                images += id
            } else if (item.kind != MediaKind.VIDEO) {
                documents += id
            }
        }
        return ScanPagePersistResult(inserted, changed, images, documents)
    }

    /**
     * New rows start PENDING and NOT_STARTED, imported, PRESENT and tracked by scan, with a random
     * fileUid; discoveredAt, importedAt and lastSeenAt all take the persist time.
     */
    private fun newMedia(item: ScannedMedia, now: Long, scanId: Long) = MediaFileEntity(
        0, item.identityHash, UUID.randomUUID().toString(), item.uri, item.displayName, item.mimeType,
        item.kind, item.sizeBytes, item.sourceCreatedAt, now, now, item.relativePath, null,
        CandidateState.PENDING, 0f, 0, OcrState.NOT_STARTED, 0, false, true, false,
        item.sourceStableId, item.uri, now, scanId, 0, 0, "PRESENT", true,
    )

    private fun summarize(discovered: Int, results: List<ScanPagePersistResult>): ScanSummary {
        val inserted = results.sumOf { it.insertedIds.size }
        return ScanSummary(
            discovered = discovered,
            inserted = inserted,
            autoImported = inserted,
            queuedImages = results.sumOf { it.queuedImageIds.size },
            queuedDocuments = results.sumOf { it.queuedDocumentIds.size },
        )
    }

    /**
     * Classification stand-in (there is no classifier model in this build): every queued image
     * is a candidate and goes on to OCR with its analysis rows.
     */
    suspend fun handOffToOcr(task: ProcessingTaskEntity) {
        val now = System.currentTimeMillis()
        val mediaId = task.entityId
        // A task whose media row is gone is still finished, so it is not claimed again.
        if (mediaDao.mediaById(mediaId) != null) {
            // These inserts ignore existing rows, so a rerun keeps any analysis stored earlier.
            database.imageAnalysisDao().insert(ImageAnalysisEntity(mediaId = mediaId, updatedAt = now))
            database.documentAnalysisDao().insert(DocumentAnalysisEntity(mediaId = mediaId, updatedAt = now))
            mediaDao.markCandidate(mediaId)
            taskDao.insert(ProcessingTaskEntity(type = TaskType.OCR, entityId = mediaId, priority = 50, availableAt = now))
        }
        // finish only acts on a RUNNING task, so this expects a task obtained through claim.
        taskDao.finish(task.id, now)
    }

    /** Stores what OCR read, finishes the task and records a receipt when the text is one. */
    suspend fun completeOcrSuccess(
        taskId: Long,
        analysis: DocumentAnalysisEntity,
        info: ReceiptVisualInfo,
        coordinator: PipelineCoordinator,
        originalTakenAt: Long,
    ) {
        val now = System.currentTimeMillis()
        // Copies the OCR fields onto the caller's analysis and replaces the stored row, so every
        // other field, such as the user flags, comes from the caller's copy.
        database.documentAnalysisDao().upsert(
            analysis.copy(
                documentType = info.documentType,
                rawText = info.rawText,
                vendor = info.vendor,
                amountFen = info.amountFen,
                category = info.category,
                reviewReason = info.reviewReason,
                confidence = info.confidence,
                updatedAt = now,
            ),
        )
        // Confidence 0.87 becomes accuracy 87; 0.875 gives 87.5, which rounds to 88.
        mediaDao.setOcrState(analysis.mediaId, OcrState.DONE, (info.confidence * 100).roundToInt())
        // Only RECEIPT and INVOICE get a receipt row; BILL and the other types keep analysis only,
        // and a rerun replaces the earlier receipt through the unique index.
        if (info.documentType == DocumentType.RECEIPT || info.documentType == DocumentType.INVOICE) {
            ledgerDao.saveReceipt(
                ReceiptEntity(
                    sourceMediaId = analysis.mediaId,
                    vendor = info.vendor,
                    amountFen = info.amountFen,
                    category = info.category,
                    occurredAt = originalTakenAt,
                ),
            )
        }
        // Finished after the writes above, so a failure before this line leaves the task RUNNING
        // until its lease lapses and it is claimed again.
        taskDao.finish(taskId, now)
        coordinator.stageCompleted("OCR", analysis.mediaId)
    }

    /** Queues recognized receipts for the cloud AI stage; returns how many were queued. */
    suspend fun enqueuePendingCloudAi(limit: Int): Int {
        val now = System.currentTimeMillis()
        // Only inserts that returned a new id are counted, so media whose CLOUD_AI task appeared
        // meanwhile are left out.
        return database.documentAnalysisDao().withoutCloudAi(limit).count { mediaId ->
            taskDao.insert(ProcessingTaskEntity(type = TaskType.CLOUD_AI, entityId = mediaId, priority = 10, availableAt = now)) > 0
        }
    }

    /** Removes watermark evidence that no user confirmed. */
    suspend fun discardUnverifiedWatermarkEvidence(mediaId: Long) {
        database.watermarkEvidenceDao().deleteUnverified(mediaId)
    }

    /**
     * Stores confirmed watermark-camera evidence for a picture (a user's evidence stays as it is);
     * unconfirmed evidence is discarded. Returns whether the stored evidence changed.
     */
    suspend fun applyWatermarkBusinessEvidence(
        mediaId: Long,
        rawText: String,
        confirmed: Boolean,
        confidence: Float,
        reason: String,
    ): Boolean {
        val dao = database.watermarkEvidenceDao()
        // Unconfirmed evidence removes the stored automatic row; the result is true only when such
        // a row existed.
        if (!confirmed) return dao.deleteUnverified(mediaId) > 0
        val existing = dao.get(mediaId)
        // Nothing is written when a user's evidence exists or the same text and reason are stored
        // already; a change in confidence alone is not written.
        if (existing?.source == "USER" || existing?.rawText == rawText && existing.reason == reason) return false
        val now = System.currentTimeMillis()
        // Evidence written here is AUTO, so a later unconfirmed call for this media item deletes
        // it.
        dao.upsert(WatermarkEvidenceEntity(mediaId, "AUTO", rawText, confidence, reason, now))
        // Flags the image analysis as likely watermarked, but only when an analysis row exists.
        database.imageAnalysisDao().get(mediaId)?.let {
            database.imageAnalysisDao().upsert(it.copy(timestampWatermarkLikely = true, updatedAt = now))
        }
        return true
    }

    /** Queues association again for receipts taken within two hours of the picture; returns how many. */
    suspend fun requeueNearbyReceiptAssociationsForEvidence(mediaId: Long): Int {
        val media = mediaDao.mediaById(mediaId) ?: return 0
        val now = System.currentTimeMillis()
        val takenAt = media.originalTakenAt
        // A picture taken at 12:00 matches receipts from 10:00 through 14:00 inclusive, its own
        // excluded; each match gets an ASSOCIATE task at priority 40 and counts only when newly
        // inserted.
        return ledgerDao.receiptsBetween(takenAt - NEARBY_MS, takenAt + NEARBY_MS, mediaId).count { receipt ->
            taskDao.insert(
                ProcessingTaskEntity(type = TaskType.ASSOCIATE, entityId = receipt.sourceMediaId, priority = 40, availableAt = now),
            ) > 0
        }
    }

    /** The days that have media, newest first, each with its journal type and items. */
    fun journalDays(): Flow<List<JournalDay>> =
        combine(mediaDao.observeActive(), ledgerDao.observeJournalDays()) { media, days ->
            val types = days.associate { it.dayUtcMs to it.journalType }
            // Items are grouped by the UTC day of their taken time; a day without a saved row uses
            // GENERAL.
            media.groupBy { dayOf(it.originalTakenAt) }
                .map { (day, items) -> JournalDay(day, types[day] ?: DEFAULT_JOURNAL_TYPE, items) }
                .sortedByDescending { it.dayUtcMs }
        }

    /** Saves a day's journal type; refuses when the stored type is no longer [previousType]. */
    suspend fun changeJournalType(dayUtcMs: Long, previousType: String, newType: String) {
        // A day never saved counts as GENERAL, so callers pass GENERAL as previousType for it; a
        // mismatch throws IllegalStateException.
        val stored = ledgerDao.journalType(dayUtcMs) ?: DEFAULT_JOURNAL_TYPE
        check(stored == previousType) { "journal type of $dayUtcMs is $stored, not $previousType" }
        ledgerDao.saveJournalDay(JournalDayEntity(dayUtcMs, newType))
    }

    /** The user's choice if there is one, else what recognition and the file kind say. */
    suspend fun resolveMaterialType(mediaId: Long): MaterialType {
        // An override that names no MaterialType constant is ignored, and recognition decides
        // instead.
        ledgerDao.materialAttribute(mediaId)?.materialTypeOverride
            ?.let { override -> MaterialType.entries.firstOrNull { it.name == override } }
            ?.let { return it }
        // With no analysis row, or type UNKNOWN, QUOTE, CREDIT_CARD_STATEMENT or OTHER, the file
        // kind decides: images become PHOTO, videos and missing media OTHER, all other kinds
        // DOCUMENT.
        return when (database.documentAnalysisDao().byMediaAsset(mediaId)?.documentType) {
            DocumentType.RECEIPT -> MaterialType.RECEIPT
            DocumentType.INVOICE, DocumentType.BILL, DocumentType.UTILITY_BILL -> MaterialType.INVOICE
            else -> when (mediaDao.mediaById(mediaId)?.kind) {
                MediaKind.IMAGE -> MaterialType.PHOTO
                MediaKind.VIDEO, null -> MaterialType.OTHER
                else -> MaterialType.DOCUMENT
            }
        }
    }

    /**
     * From now on resolveMaterialType returns this choice first; a later call replaces it.
     */
    suspend fun forceAsMaterialType(mediaId: Long, target: MaterialType) {
        ledgerDao.saveMaterialAttribute(MaterialAttributeEntity(mediaId, target.name, System.currentTimeMillis()))
    }

    /**
     * Receipts are ordered by occurredAt, oldest first; media items without a receipt contribute
     * nothing.
     */
    suspend fun receiptsFor(items: List<MediaFileEntity>): List<ReceiptEntity> = ledgerDao.receiptsFor(items.map { it.id })

    companion object {
        const val DEFAULT_JOURNAL_TYPE = "GENERAL"
        val JOURNAL_TYPES = listOf(DEFAULT_JOURNAL_TYPE, "BUSINESS", "TRAVEL", "PERSONAL")
        private const val FULL_SCAN_BASELINE = "FULL_SCAN_BASELINE"
        private const val KEY_AI_SMART_RECOGNITION = "ai_smart_recognition_enabled"
        private const val MEDIA_CHANGE_LEASE_MS = 120_000L
        private const val NEARBY_MS = 2 * 60 * 60_000L
        private const val DAY_MS = 24 * 60 * 60_000L

        // Rounds down to UTC midnight, negative times included: floorMod(-1, DAY_MS) is DAY_MS -
        // 1, so -1 maps to -86400000.
        fun dayOf(timeMs: Long): Long = timeMs - Math.floorMod(timeMs, DAY_MS)
    }
}
