/*
 * Runs queued local OCR tasks for receipt images, adds a watermark check to each one, and then
 * schedules whatever pipeline work should come next. doWork wraps runWorkerBody in a run recorder.
 * The body waits for the repository's startup policy, then claims OCR tasks according to priority
 * and memory limits. Each claimed task goes through a write fence: receipt OCR, an optional
 * watermark-overlay OCR fallback, the watermark gate (inspectWatermarkGate, then
 * persistWatermarkVerification), an amount-conflict check, and finally completeOcrSuccess. Once
 * the batch ends, queue counts decide which follow-up workers to enqueue.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.diagnostics.PipelineCoordinator
import com.prinefen.ezledger.diagnostics.PipelineWorkerHeartbeat
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import com.prinefen.ezledger.domain.ai.EzLedgerScreenshotText
import com.prinefen.ezledger.domain.ai.OcrPreprocessCache
import com.prinefen.ezledger.domain.ai.ReceiptOcrEngine
import com.prinefen.ezledger.domain.ai.WatermarkOverlayOcrEngine
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import com.prinefen.ezledger.util.WatermarkEvidenceParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class OcrWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    /**
     * Every run is reported to WorkerRunRecorder under the class's simple name, the work id and
     * the attempt count, and the recorder's result is returned.
     */
    override suspend fun doWork(): Result {
        return WorkerRunRecorder.run(
            appContext = applicationContext,
            workerName = javaClass.simpleName,
            workId = id.toString(),
            runAttempt = runAttemptCount
        ) {
            runWorkerBody()
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // Uses request code 3253 and the LOCAL prompt kind, the same values runWorkerBody passes
        // to promoteDataSyncWork, so the foreground notification stays consistent either way.
        return backgroundForegroundInfo(
            context = applicationContext,
            requestCode = 3253,
            promptKind = BackgroundPromptKind.LOCAL
        )
    }

    private suspend fun runWorkerBody(): Result {
        promoteDataSyncWork(3253, BackgroundPromptKind.LOCAL, message = "本地票据识别正在继续")
        val app = applicationContext as EzLedgerApplication
        val repo = app.container.repository
        // Waited on before any DAO is touched, so no task is claimed until the startup policy has
        // been applied for workers.
        repo.awaitStartupPolicyForWorker()
        val db = repo.database
        val taskDao = db.processingTaskDao()
        val mediaDao = db.mediaDao()
        val analysisDao = db.documentAnalysisDao()
        val pipelineCoordinator = PipelineCoordinator(applicationContext)
        val ocrPermits = MemoryPressurePolicy.ocrClaim(applicationContext)
        // Counts OCR tasks that are already active at priority 50 or above, and the claim branch
        // below depends on it. For example, a count of 2 with 3 memory permits claims up to 3
        // tasks, while a count of 0 claims at most 1.
        val liveLocalOcrRunning = taskDao.activeCountAtOrAbove(TaskType.OCR, CURRENT_LOCAL_PRIORITY_FLOOR)
        val now = System.currentTimeMillis()
        // With local OCR already running at priority 50 or higher, claim up to the memory-based
        // permit count; otherwise claim at most one task, and none while higher-priority
        // classification or association work should go first.
        val tasks = if (liveLocalOcrRunning > 0) {
            taskDao.claim(TaskType.OCR, ocrPermits, OCR_LEASE_MS)
        } else {
            // The classification and association checks use the same floor of 50 and the same
            // timestamp, so every readiness and liveness test looks at one point in time.
            val classificationReady = taskDao.hasReadyPendingAtOrAbove(TaskType.CLASSIFY, CURRENT_PRIORITY_FLOOR, now)
            val classificationRunning = taskDao.liveRunningCountAtOrAbove(TaskType.CLASSIFY, CURRENT_PRIORITY_FLOOR, now) > 0
            // Association work only competes with OCR when the build is not limited to local OCR.
            val associationEnabled = !LocalOcrOnlyGate.localOcrOnly(applicationContext.packageName)
            val associationPending = associationEnabled &&
                taskDao.hasReadyPendingAtOrAbove(TaskType.ASSOCIATE, CURRENT_PRIORITY_FLOOR, now)
            val associationRunning = associationEnabled &&
                taskDao.liveRunningCountAtOrAbove(TaskType.ASSOCIATE, CURRENT_PRIORITY_FLOOR, now) > 0
            if (!OcrSchedulingPolicy.shouldBlockLowPriorityOcr(
                    classificationReady,
                    classificationRunning,
                    associationPending,
                    associationRunning,
                    associationEnabled
                )
            ) {
                taskDao.claim(TaskType.OCR, 1, OCR_LEASE_MS)
            } else {
                emptyList()
            }
        }
        // When nothing was claimed, the worker ends here and none of the follow-up scheduling
        // below runs.
        if (tasks.isEmpty()) return Result.success()
        // done counts only tasks that reached completeOcrSuccess; tasks skipped because their
        // media or analysis row is missing are not counted.
        var done = 0
        var errors = 0
        // Created outside the try block and closed in finally, so it is released even if a task
        // throws. ReceiptOcrEngine is closed by use.
        val watermarkOcr = WatermarkOverlayOcrEngine(applicationContext)
        try {
            ReceiptOcrEngine(applicationContext).use { engine ->
                tasks.forEach { task ->
                    TaskWriteFence.run(db, task) {
                        // If the media row or its document analysis is missing, the fence body
                        // returns early and the task is neither completed nor counted.
                        val media = mediaDao.mediaById(task.entityId) ?: return@run
                        val analysis = analysisDao.byMediaAsset(task.entityId) ?: return@run
                        // When the timeout expires, error() throws with the message instead of
                        // storing a partial result.
                        val visualInfo = withTimeoutOrNull(BACKGROUND_STEP_TIMEOUT_MS) {
                            engine.analyze(applicationContext, media)
                        } ?: error("OCR 识别超时")
                        // The overlay engine is tried only when receipt OCR found nothing useful:
                        // blank text, type OTHER and confidence below 0.30. A fallback result with
                        // blank text is dropped.
                        val watermarkOverlay = if (
                            visualInfo.rawText.isBlank() &&
                            visualInfo.documentType == DocumentType.OTHER &&
                            visualInfo.confidence < 0.30f
                        ) {
                            withTimeoutOrNull(BACKGROUND_STEP_TIMEOUT_MS) {
                                watermarkOcr.analyze(applicationContext, media)
                            }?.takeIf { it.rawText.isNotBlank() }
                        } else {
                            null
                        }
                        // Merges the two results field by field, and the receipt OCR value wins
                        // wherever it is present. For example, visual confidence 0.12 and overlay
                        // confidence 0.55 merge to 0.55. Review reasons are deduplicated, blanks
                        // are removed, and the rest are joined with "；".
                        val info = watermarkOverlay?.let {
                            visualInfo.copy(
                                rawText = it.rawText,
                                vendor = visualInfo.vendor.ifBlank { it.vendor },
                                amountFen = visualInfo.amountFen ?: it.amountFen,
                                category = visualInfo.category ?: it.category,
                                reviewReason = listOf(visualInfo.reviewReason, it.reviewReason)
                                    .filter { value -> value.isNotBlank() }
                                    .distinct()
                                    .joinToString("；"),
                                confidence = maxOf(visualInfo.confidence, it.confidence)
                            )
                        } ?: visualInfo
                        // visualPrior comes from the image analysis flag timestampWatermarkLikely,
                        // and the screenshot flag comes from matching the merged text. Burst
                        // context is passed as false here.
                        val gate = inspectWatermarkGate(
                            repo, media.id, media.kind, media.uri,
                            db.imageAnalysisDao().get(media.id)?.timestampWatermarkLikely == true,
                            info.rawText, EzLedgerScreenshotText.matches(info.rawText), false, watermarkOcr,
                        )
                        // A spatial result is stored only where it decided the gate, so a text fallback's confirmation stays.
                        val decidingOverlay = gate.overlay?.takeIf { it.confirmed == gate.confirmed }
                        persistWatermarkVerification(repo, media.id, decidingOverlay, info.documentType == DocumentType.RECEIPT, null)
                        // A text whose total-like lines disagree keeps its OCR result but gains
                        // AMOUNT_CONFLICT_REASON as an extra review reason.
                        val stored = if (!hasAmountCandidateConflict(info.rawText)) info else info.copy(
                            reviewReason = listOf(info.reviewReason, AMOUNT_CONFLICT_REASON).filter { it.isNotBlank() }.joinToString("；"),
                        )
                        // The photo's original capture time is passed along with the stored result
                        // and the shared pipeline coordinator.
                        repo.completeOcrSuccess(
                            task.id,
                            analysis,
                            stored,
                            pipelineCoordinator,
                            media.originalTakenAt
                        )
                        done += 1
                    }
                }
            }
        } finally {
            watermarkOcr.close()
        }
        RuntimeMetrics.record(applicationContext, "ocr", "PROCESSED", done.toLong())
        RuntimeMetrics.record(applicationContext, "ocr", "FAILED", errors.toLong())
        // Cached preprocessing data is trimmed against the set of media ids that still hold an
        // active lease.
        OcrPreprocessCache.trim(applicationContext, taskDao.activeLeasedMediaIds().toSet())
        val pendingClassify = taskDao.activeCount(TaskType.CLASSIFY)
        val pendingOcr = taskDao.readyCount(TaskType.OCR)
        if (pendingClassify > 0) {
            WorkScheduler.enqueueClassification(applicationContext)
        }
        if (OcrSchedulingPolicy.shouldEnqueue(pendingOcr)) {
            WorkScheduler.continueOcr(applicationContext)
        }
        val pendingPrimary = taskDao.activePrimaryLocalCount()
        // Association is enqueued while up to 24 primary local tasks remain. The projection,
        // location, sync, mapping and cloud AI steps below wait until that count reaches zero.
        if (pendingPrimary <= 24 &&
            taskDao.activeCount(TaskType.ASSOCIATE) > 0
        ) {
            WorkScheduler.enqueueAssociation(applicationContext)
        }
        // These three workers are enqueued only when this run completed at least one task and no
        // primary local work is left.
        if (done > 0 && pendingPrimary == 0) {
            WorkScheduler.enqueueJournalProjectionReconcile(applicationContext)
            WorkScheduler.enqueueLocationResolve(applicationContext)
            WorkScheduler.enqueueAppDataSync(applicationContext)
        }
        if (pendingPrimary == 0 && taskDao.activeCount(TaskType.ACCOUNT_MAP) > 0) {
            WorkScheduler.enqueueAccountingMapping(applicationContext)
        }
        // Takes one snapshot of the settings flow, and both cloud AI decisions below use that same
        // snapshot.
        val prefs = repo.settings.first()
        val pendingAssociation = taskDao.activeCount(TaskType.ASSOCIATE)
        val queuedCloudAi = if (prefs.aiSmartRecognitionEnabled && pendingPrimary == 0 &&
            pendingAssociation == 0
        ) {
            // Pending cloud AI items are queued with an argument of 32, and only when smart
            // recognition is on and neither primary nor association work remains.
            repo.enqueuePendingCloudAi(32)
        } else {
            0
        }
        // The cloud AI worker starts if this call queued something or if cloud AI or historical
        // cloud AI tasks are already active.
        if (prefs.aiSmartRecognitionEnabled && pendingPrimary == 0 &&
            pendingAssociation == 0 &&
            (queuedCloudAi > 0 ||
                taskDao.activeCount(TaskType.CLOUD_AI) > 0 ||
                taskDao.activeCount(TaskType.HISTORICAL_CLOUD_AI) > 0)
        ) {
            WorkScheduler.enqueueCloudAi(applicationContext)
        }
        return Result.success()
    }

    /**
     * Decides whether an image counts as carrying a watermark overlay. It returns the final
     * decision together with the spatial OCR result, and that result can be non-null even when it
     * did not decide the outcome.
     */
    private suspend fun inspectWatermarkGate(
        repository: EzLedgerRepository,
        mediaId: Long,
        mediaKind: MediaKind,
        mediaUri: String,
        visualPrior: Boolean,
        parsedText: String,
        knownScreenshot: Boolean,
        trustedBurstContext: Boolean,
        watermarkEngine: WatermarkOverlayOcrEngine
    ): WatermarkGate {
        // Non-image media are never gated, and no overlay is returned for them.
        if (mediaKind != MediaKind.IMAGE) return WatermarkGate(false, null)
        if (knownScreenshot) {
            // 截图只能清掉未经用户确认的水印证据；
            // USER 水印证据优先级更高，绝不能被后续截图重复跑 OCR 的时序覆盖。
            val existingWatermark = repository.database.watermarkEvidenceDao().get(mediaId)
            if (existingWatermark?.source != "USER") {
                repository.discardUnverifiedWatermarkEvidence(mediaId)
                return WatermarkGate(false, null)
            }
        }

        // 已存在的水印证据（含用户确认）优先于所有模型结果，不能让用户的
        // 水印放行决定在下一次 OCR 时失效。
        val hasUserDecision = repository.database.watermarkEvidenceDao().get(mediaId) != null
        // Any existing evidence record, whatever its source, confirms the gate without running OCR
        // again. The gate carries no overlay, so persist changes nothing.
        if (hasUserDecision) return WatermarkGate(true, null)
        val effectiveRules = EzLedgerRuleConfig.current()
        // Inspection needs the watermark rule to be enabled and at least one hint: the visual
        // flag, burst context, or an overlay anchor candidate in the text.
        val shouldInspect = effectiveRules.recognition.watermark.enabled &&
            (
                visualPrior ||
                    trustedBurstContext ||
                    WatermarkEvidenceParser.hasOverlayAnchorCandidate(parsedText)
                )
        if (!shouldInspect) return WatermarkGate(false, null)
        // The heartbeat is recorded before the potentially long spatial inspection, which can take
        // up to 28 seconds.
        PipelineWorkerHeartbeat.beat(applicationContext, this::class.java.simpleName, mediaId, "WATERMARK_VERIFY")
        // 水印相机会把文本直接叠在照片坐标系中，先用空间 OCR 校验；
        // 超时只记一条指标，然后继续走文本降级判断。
        val spatialOverlay = withTimeoutOrNull(WATERMARK_VERIFY_TIMEOUT_MS) {
            watermarkEngine.inspect(mediaUri, visualPrior)
        }
        // A null result here is recorded as a timeout metric, and the text fallback below still
        // runs.
        if (spatialOverlay == null) {
            RuntimeMetrics.record(
                applicationContext,
                "watermark_spatial_ocr",
                "TIMEOUT",
                count = 1,
                message = "media=$mediaId;timeoutMs=$WATERMARK_VERIFY_TIMEOUT_MS"
            )
        }
        // A confirmed spatial result decides the gate immediately, and the caller persists it.
        if (spatialOverlay?.confirmed == true) return WatermarkGate(true, spatialOverlay)
        // 文本降级只接受“明确水印相机 + 锚点”，或“视觉先验 + 完整日期、时间与星期/地点行”的组合证据；
        // 截图一律不走降级。
        val overlayTextPattern = """(?i)(水印相机|今日水印|马克水印|元道经纬|timestamp\s*camera|watermark\s*camera)""".toRegex()
        val hasOverlayText = overlayTextPattern.containsMatchIn(parsedText)
        // Matches a year starting with 20, followed by month and day separated by -, . or /.
        val hasIsoDatePattern = """\b20\d{2}[-./]\d{1,2}[-./]\d{1,2}\b""".toRegex()
        val hasIsoDate = hasIsoDatePattern.containsMatchIn(parsedText)
        // Matches a clock such as 9:05 or 23:59 that stands between whitespace or line edges.
        // 24:00 does not match.
        val hasClockPattern =
            """(?m)(?:^|\s)(?:[01]?\d|2[0-3]):[0-5]\d(?:\s|$)""".toRegex()
        val hasClock = hasClockPattern.containsMatchIn(parsedText)
        val hasContextPattern =
            """(?i)(today|yesterday|星期[一二三四五六日天]|周[一二三四五六日天]|monday|tuesday|wednesday|thursday|friday|saturday|sunday|定位|地点|location)""".toRegex()
        val hasContext = hasContextPattern.containsMatchIn(parsedText)
        // Example: visualPrior is true and a line reads like a 20xx-mm-dd date, 14:30 and 星期三. All
        // three text tests pass, so structuredOverlay is true.
        val structuredOverlay =
            visualPrior && hasIsoDate && hasClock && hasContext
        val brandedOverlay = hasOverlayText &&
            WatermarkEvidenceParser.hasOverlayAnchorCandidate(parsedText)
        // If neither fallback applies, the spatial result is still returned so an unconfirmed one
        // can be persisted as a rejection.
        if (knownScreenshot || !brandedOverlay && !structuredOverlay) {
            return WatermarkGate(false, spatialOverlay)
        }
        // The fallback writes evidence with a fixed confidence of 0.96, and the Boolean result
        // reports whether the evidence changed.
        val autoConfirmed = repository.applyWatermarkBusinessEvidence(
            mediaId = mediaId,
            rawText = parsedText,
            confirmed = true,
            confidence = 0.96f,
            reason = "BRANDED_OVERLAY_FALLBACK"
        )
        // The gate still counts as confirmed if no change was reported but an evidence record now
        // exists.
        if (!autoConfirmed && repository.database.watermarkEvidenceDao().get(mediaId) == null) {
            return WatermarkGate(false, spatialOverlay)
        }
        RuntimeMetrics.record(
            applicationContext,
            "watermark_spatial_ocr",
            "BRANDED_OVERLAY_CONFIRMED",
            count = 1,
            message = "media=$mediaId;spatialReason=${spatialOverlay?.reason.orEmpty()}"
        )
        return WatermarkGate(true, spatialOverlay)
    }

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
        // A null overlay means nothing is persisted. The caller passes null whenever the spatial
        // result did not decide the gate.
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
            // Nearby receipt associations are re-queued only when the evidence actually changed,
            // the ledger item is not a receipt, and no semantic material type was given.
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
                message = "media=$mediaId;reason=${overlay.reason};confidence=${overlay.confidence};evidenceChanged=$watermarkEvidenceChanged",
            )
            // Projection reconcile is enqueued only when evidence or associations changed, so a
            // confirmation that changes nothing does not trigger it.
            if (watermarkEvidenceChanged || requeuedCount > 0) {
                WorkScheduler.enqueueJournalProjectionReconcile(applicationContext)
            }
        } else {
            repository.discardUnverifiedWatermarkEvidence(mediaId)
            // The timestampWatermarkLikely flag is reset only when no evidence survives the
            // discard, so evidence kept after the discard leaves the flag in place.
            if (db.watermarkEvidenceDao().get(mediaId) == null) {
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
                message = "media=$mediaId;${overlay.reason}",
            )
        }
    }

    /**
     * confirmed is the final gate decision. overlay is whatever spatial OCR returned, which may be
     * null or may disagree with confirmed.
     */
    private data class WatermarkGate(
        val confirmed: Boolean,
        val overlay: WatermarkOverlayOcrEngine.Result?,
    )

    // True when total-like lines carry at least two distinct amounts that differ by 0.02 or more.
    private fun hasAmountCandidateConflict(text: String): Boolean {
        /**
         * Accepts lines that contain a total keyword but not "subtotal". For example, "Grand Total
         * $12.50" passes and "Subtotal 10.00" does not.
         */
        val strongTotal = Regex(
            "(?i)^(?!.*sub\\s*total)(?=.*\\b(grand\\s+total|amount\\s+due|balance\\s+due|order\\s+total|total\\s+charge|total\\s+purchase|final\\s+total|total)\\b).*$",
        )
        val monetary = Regex(
            "(?i)(?:(?:USD|US\\$|CAD|CA\\$|AUD|A\\$|HKD|HK\\$|TWD|NT\\$|SGD|S\\$|CNY|RMB|CN[¥￥]|JPY|JP[¥￥]|EUR|GBP|KRW)|[$¥￥€£₩])?\\s*(\\d{1,7}(?:[, ]\\d{3})*[.,]\\d{2})",
        )
        /**
         * Example: "TOTAL $12.50" and "Amount due 12.30" yield 12.5 and 12.3, which differ by 0.2,
         * so the result is true. "Total 1,234.56" on two lines becomes 1234.56 once commas are
         * removed, collapses to one cent-rounded value, and gives false.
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
         * Fewer than two distinct positive amounts can never conflict.
         */
        if (values.size < 2) return false
        return (values.maxOrNull() ?: return false) - (values.minOrNull() ?: return false) >= 0.02
    }

    private companion object {
        /**
         * A priority of 50 is the floor both for counting running local OCR and for checking
         * whether classification or association work should go first.
         */
        const val CURRENT_LOCAL_PRIORITY_FLOOR = 50
        const val CURRENT_PRIORITY_FLOOR = CURRENT_LOCAL_PRIORITY_FLOOR
        /**
         * A claimed OCR task is leased for 180,000 ms, which is three minutes.
         */
        const val OCR_LEASE_MS = 180_000L
        /**
         * The spatial watermark inspection gets 28 seconds before it counts as timed out.
         */
        const val WATERMARK_VERIFY_TIMEOUT_MS = 28_000L
        const val AMOUNT_CONFLICT_REASON = "合计金额候选不一致"
    }
}
