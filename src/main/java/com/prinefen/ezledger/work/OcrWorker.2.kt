package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.diagnostics.PipelineCoordinator
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.domain.ai.OcrPreprocessCache
import com.prinefen.ezledger.domain.ai.ReceiptOcrEngine
import com.prinefen.ezledger.domain.ai.WatermarkOverlayOcrEngine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class OcrWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun getForegroundInfo(): ForegroundInfo {
        return backgroundForegroundInfo(
            context = applicationContext,
            requestCode = 3253,
            promptKind = BackgroundPromptKind.LOCAL
        )
    }

    override suspend fun doWork(): Result {
        return runWorkerBody()
    }

    private suspend fun runWorkerBody(): Result {
        promoteDataSyncWork(3253, BackgroundPromptKind.LOCAL, message = "本地票据识别正在继续")
        val app = applicationContext as EzLedgerApplication
        val repo = app.container.repository
        // The startup policy must settle before the database is read.
        repo.awaitStartupPolicyForWorker()
        val db = repo.database
        val taskDao = db.processingTaskDao()
        val mediaDao = db.mediaDao()
        val analysisDao = db.documentAnalysisDao()
        val pipelineCoordinator = PipelineCoordinator(applicationContext)
        val ocrPermits = MemoryPressurePolicy.ocrClaim(applicationContext)
        val liveLocalOcrRunning = taskDao.activeCountAtOrAbove(TaskType.OCR, 50)
        val now = System.currentTimeMillis()
        // With local OCR already running at priority 50 or higher, claim up to the memory-based
        // permit count; otherwise claim at most one task, and none while higher-priority
        // classification or association work should go first. 3 * 60_000L is 180,000 ms, three
        // minutes.
        val tasks = if (liveLocalOcrRunning > 0) {
            taskDao.claim(TaskType.OCR, ocrPermits, 3 * 60_000L)
        } else {
            val classificationReady = taskDao.hasReadyPendingAtOrAbove(TaskType.CLASSIFY, 50, now)
            val classificationRunning = taskDao.liveRunningCountAtOrAbove(TaskType.CLASSIFY, 50, now) > 0
            // Association work only competes with OCR when the build is not limited to local OCR.
            val associationEnabled = !LocalRc11Gate.localOcrOnly(applicationContext.packageName)
            val associationPending = associationEnabled &&
                taskDao.hasReadyPendingAtOrAbove(TaskType.ASSOCIATE, 50, now)
            val associationRunning = associationEnabled &&
                taskDao.liveRunningCountAtOrAbove(TaskType.ASSOCIATE, 50, now) > 0
            if (!OcrSchedulingPolicy.shouldBlockLowPriorityOcr(
                    classificationReady,
                    classificationRunning,
                    associationPending,
                    associationRunning,
                    associationEnabled
                )
            ) {
                taskDao.claim(TaskType.OCR, 1, 3 * 60_000L)
            } else {
                emptyList()
            }
        }
        // When nothing was claimed, the worker ends without scheduling any follow-up work.
        if (tasks.isEmpty()) return Result.success()
        var done = 0
        var errors = 0
        val watermarkOcr = WatermarkOverlayOcrEngine(applicationContext)
        try {
            ReceiptOcrEngine(applicationContext).use { engine ->
                tasks.forEach { task ->
                    TaskWriteFence.run(db, task) {
                        // A missing media row or analysis row leaves this block without completing
                        // the task, and done is not counted.
                        val media = mediaDao.mediaById(task.entityId) ?: return@run
                        val analysis = analysisDao.byMediaAsset(task.entityId) ?: return@run
                        val visualInfo = withTimeoutOrNull(BACKGROUND_STEP_TIMEOUT_MS) {
                            engine.analyze(applicationContext, media)
                        } ?: error("OCR 识别超时")
                        // The watermark engine is tried only when the primary pass found nothing:
                        // blank text, type OTHER and confidence below 0.30. Its result is kept
                        // only when it has non-blank text.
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
                        // Primary fields win and watermark fields fill only the gaps. Review
                        // reasons are deduplicated and joined with "；", so "A" and "" give "A".
                        // Confidence takes the higher value, so 0.20 and 0.65 give 0.65.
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
                        repo.completeOcrSuccess(
                            task.id,
                            analysis,
                            info,
                            pipelineCoordinator,
                            media.originalTakenAt
                        )
                        done += 1
                    }
                }
            }
        } finally {
            // The finally block closes the watermark engine even when a task throws; use closes
            // the receipt engine the same way.
            watermarkOcr.close()
        }
        RuntimeMetrics.record(applicationContext, "ocr", "PROCESSED", done.toLong())
        RuntimeMetrics.record(applicationContext, "ocr", "FAILED", errors.toLong())
        // The preprocess cache is trimmed but keeps entries for media whose tasks still hold a
        // lease.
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
        // Association is only queued once 24 or fewer primary local tasks remain.
        if (pendingPrimary <= 24 &&
            taskDao.activeCount(TaskType.ASSOCIATE) > 0
        ) {
            WorkScheduler.enqueueAssociation(applicationContext)
        }
        // Downstream reconciliation runs only after at least one success here and once primary
        // local work has drained.
        if (done > 0 && pendingPrimary == 0) {
            WorkScheduler.enqueueJournalProjectionReconcile(applicationContext)
            WorkScheduler.enqueueLocationResolve(applicationContext)
            WorkScheduler.enqueueAppDataSync(applicationContext)
        }
        if (pendingPrimary == 0 && taskDao.activeCount(TaskType.ACCOUNT_MAP) > 0) {
            WorkScheduler.enqueueAccountingMapping(applicationContext)
        }
        val prefs = repo.settings.first()
        val pendingAssociation = taskDao.activeCount(TaskType.ASSOCIATE)
        // Cloud AI is queued, up to 32 items, only with the setting on and both the primary and
        // association queues empty.
        val queuedCloudAi = if (prefs.aiSmartRecognitionEnabled && pendingPrimary == 0 &&
            pendingAssociation == 0
        ) {
            repo.enqueuePendingCloudAi(32)
        } else {
            0
        }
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
}
