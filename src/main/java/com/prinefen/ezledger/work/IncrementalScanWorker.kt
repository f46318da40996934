/*
 * Imports changed media in the background as a WorkManager coroutine worker. It reads changed
 * content URIs from its input and persists them to the repository's durable queue. It may run a
 * full directory reconcile, then drains ready queue items in bounded passes. Counts from both
 * stages are added into one set of totals, which become progress, metrics and output. Those totals
 * also decide which follow-up classification, parse and duplicate-check work to schedule. The
 * startup-policy wait must come before any queue write or scan.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import kotlin.coroutines.cancellation.CancellationException

class IncrementalScanWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    /**
     * Runs the body inside WorkerRunRecorder.run, passing the worker name, WorkManager id and
     * attempt count, so the body's Result is what WorkManager receives.
     */
    override suspend fun doWork(): Result = WorkerRunRecorder.run(
        appContext = applicationContext,
        workerName = javaClass.simpleName,
        workId = id.toString(),
        runAttempt = runAttemptCount,
    ) { runWorkerBody() }

    private suspend fun runWorkerBody(): Result = runCatching {
        val forceFiveMinuteSafety = inputData.getBoolean(KEY_SAFETY_TICK, false)
        val reconcileRequested = inputData.getBoolean(KEY_RECONCILE, false)
        val inputUris = inputData.getStringArray(KEY_URIS).orEmpty().asSequence()
            .map(String::trim)
            .filter { it.startsWith("content://") }
            .distinct()
            .take(MAX_URIS)
            .toList()
        val container = (applicationContext as EzLedgerApplication).container
        val repository = container.repository
        // Wait for the startup policy before persisting MediaStore tokens or
        // scanning importer directories.
        repository.awaitStartupPolicyForWorker()

        // Persist the changed URIs only on the first attempt, after the startup wait.
        if (runAttemptCount == 0 && inputUris.isNotEmpty()) repository.enqueueMediaChangeUris(inputUris)
        var discovered = 0
        var inserted = 0
        var autoImported = 0
        var queuedImages = 0
        var queuedDocuments = 0

        // Read after the first-attempt enqueue, so this count includes the URIs persisted above.
        // It feeds the trigger policy and the two metric branches below.
        val initialPending = repository.pendingMediaChangeCount()
        val scopedReconcile = IncrementalScanTriggerPolicy.shouldReconcile(
            requested = reconcileRequested,
            suppliedUriCount = inputUris.size,
            activeQueueCount = initialPending,
        )

        // Full directory reconcile only when the trigger policy asks for it.
        if (scopedReconcile) {
            val scanned = repository.scanConfiguredDirectories()
            discovered += scanned.discovered
            inserted += scanned.inserted
            autoImported += scanned.autoImported
            queuedImages += scanned.queuedImages
            queuedDocuments += scanned.queuedDocuments
            // The counters start at zero, so inserted here equals scanned.inserted for the
            // reconcile alone.
            RuntimeMetrics.record(applicationContext, "incremental_scan", "PERIODIC_DIRECTORY_RECONCILE", inserted.toLong())
        }
        // A reconcile was asked for but declined while queued changes were waiting, so the
        // deferral is recorded with the queue size.
        if (!scopedReconcile && reconcileRequested && initialPending > 0) {
            RuntimeMetrics.record(applicationContext, "incremental_scan", "RECONCILE_DEFERRED_QUEUE_ACTIVE", initialPending.toLong())
        }
        if (!scopedReconcile && !reconcileRequested && inputUris.isEmpty() && initialPending == 0) {
            RuntimeMetrics.record(applicationContext, "incremental_scan", "EMPTY_DRAIN_NO_FULL_SCAN")
        }

        // Drain the durable queue for at most MAX_DRAIN_PASSES passes. If more work
        // remains, a continuation is enqueued below.
        var passes = 0
        // Loops on the ready count, not the pending count. Each pass handles up to MAX_URIS items,
        // so one run drains at most 4 × 64 = 256.
        while (passes < MAX_DRAIN_PASSES && repository.readyMediaChangeCount() > 0) {
            val drained = repository.processQueuedMediaChanges(MAX_URIS)
            discovered += drained.discovered
            inserted += drained.inserted
            autoImported += drained.autoImported
            queuedImages += drained.queuedImages
            queuedDocuments += drained.queuedDocuments
            passes += 1
            // Progress is published after every pass with the running totals.
            setProgress(workDataOf("discovered" to discovered, "inserted" to inserted, "autoImported" to autoImported, "drainPasses" to passes))
        }

        RuntimeMetrics.record(applicationContext, "incremental_scan", "DISCOVERED", discovered.toLong())
        RuntimeMetrics.record(applicationContext, "incremental_scan", "INSERTED", inserted.toLong())
        RuntimeMetrics.record(applicationContext, "incremental_scan", "AUTO_IMPORTED", autoImported.toLong())
        if (queuedImages > 0) WorkScheduler.enqueueClassification(applicationContext)
        if (queuedDocuments > 0) WorkScheduler.enqueueDocumentParse(applicationContext)
        if (inserted > 0) WorkScheduler.enqueueFileDuplicateCheck(applicationContext)
        // Ready and pending counts are read again after draining, because items can be pending
        // without being ready.
        val remaining = repository.readyMediaChangeCount()
        val pendingAfter = repository.pendingMediaChangeCount()
        if (remaining > 0) {
            // More ready work goes to a fresh drain job while this run still reports success.
            WorkScheduler.enqueueIncrementalDrain(applicationContext)
        } else if (pendingAfter > 0) {
            // Candidates are pending but none is ready yet; let WorkManager retry later.
            return@runCatching Result.retry()
        }
        if (forceFiveMinuteSafety) RuntimeMetrics.record(applicationContext, "incremental_scan", "LEGACY_FIVE_MINUTE_TICK_DRAINED", 1)
        Result.success(workDataOf("discovered" to discovered, "inserted" to inserted, "autoImported" to autoImported, "queuedImages" to queuedImages, "queuedDocuments" to queuedDocuments))
    }.getOrElse { exception ->
        if (exception is CancellationException) throw exception
        // Attempts 0 and 1 retry. From attempt 2 on, the run fails and carries the exception
        // message when there is one.
        if (runAttemptCount < 2) Result.retry() else Result.failure(
            workDataOf("error" to (exception.message ?: ""))
        )
    }

    companion object {
        /**
         * Input-data keys that callers use to pass URIs and the reconcile and safety-tick flags.
         */
        const val KEY_URIS = "changed_media_uris"
        const val KEY_RECONCILE = "reconcile_unindexed_media"
        const val KEY_SAFETY_TICK = "five_minute_import_safety"
        private const val MAX_URIS = 64
        private const val MAX_DRAIN_PASSES = 4
    }
}
