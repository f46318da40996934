/*
 * Turns each pipeline stage request into unique WorkManager work, so that each stage name has one
 * queue of requests that WorkManager keeps in order. Full scans use KEEP, or REPLACE when forced.
 * Incremental scans and drains share one name and, like most stages, append with the default
 * policy. The periodic reconcile runs the incremental worker with a reconcile flag. Stages without
 * a worker only record a STAGE_NOT_HELD metric and enqueue nothing.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import java.util.concurrent.TimeUnit

object WorkScheduler {
    /**
     * With force true, REPLACE cancels any queued or running full scan and starts this one. With
     * force false, KEEP leaves an existing full scan in place and drops this request. The flag
     * also goes to the worker as input data.
     */
    fun enqueueFullScan(context: Context, force: Boolean = false) = enqueue(
        context,
        "full_scan",
        OneTimeWorkRequestBuilder<ScanWorker>().setInputData(workDataOf(ScanWorker.KEY_FORCE_FULL to force)).build(),
        if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
    )

    /** Hands MediaStore URIs that changed to the incremental scan. */
    fun enqueueIncrementalScan(context: Context, uris: List<String>) = enqueue(
        context,
        INCREMENTAL_SCAN,
        OneTimeWorkRequestBuilder<IncrementalScanWorker>()
            .setInputData(workDataOf(IncrementalScanWorker.KEY_URIS to uris.toTypedArray()))
            .build(),
    )

    /**
     * Carries no URIs, so the worker gets nothing under KEEP_URIS. Because it shares
     * INCREMENTAL_SCAN, it appends behind any pending incremental scan instead of running beside
     * it.
     */
    fun enqueueIncrementalDrain(context: Context) =
        enqueue(context, INCREMENTAL_SCAN, OneTimeWorkRequestBuilder<IncrementalScanWorker>().build())

    /** A directory reconcile every six hours, for changes that no observer reported. */
    fun schedulePeriodicReconcile(context: Context) {
        // The six-hour initial delay keeps the first reconcile from running at setup. KEEP means
        // later calls leave the existing schedule and its timing alone.
        val request = PeriodicWorkRequestBuilder<IncrementalScanWorker>(6, TimeUnit.HOURS)
            .setInputData(workDataOf(IncrementalScanWorker.KEY_RECONCILE to true))
            .setInitialDelay(6, TimeUnit.HOURS)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork("periodic_reconcile", ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun enqueueClassification(context: Context) =
        enqueue(context, "classification", OneTimeWorkRequestBuilder<ClassificationWorker>().build())

    fun continueOcr(context: Context) = enqueue(context, "ocr", OneTimeWorkRequestBuilder<OcrWorker>().build())

    fun enqueueFileDuplicateCheck(context: Context) =
        enqueue(context, "file_duplicate_check", OneTimeWorkRequestBuilder<FileDuplicateCheckWorker>().build())

    // Stages this build does not hold: the request is recorded, nothing is enqueued.
    fun enqueueDocumentParse(context: Context) = notHeld(context, "DOCUMENT_PARSE")
    fun enqueueAssociation(context: Context) = notHeld(context, "ASSOCIATION")
    fun enqueueJournalProjectionReconcile(context: Context) = notHeld(context, "JOURNAL_PROJECTION_RECONCILE")
    fun enqueueLocationResolve(context: Context) = notHeld(context, "LOCATION_RESOLVE")
    fun enqueueAppDataSync(context: Context) = notHeld(context, "APP_DATA_SYNC")
    fun enqueueAccountingMapping(context: Context) = notHeld(context, "ACCOUNTING_MAPPING")
    fun enqueueCloudAi(context: Context) = notHeld(context, "CLOUD_AI")

    private const val INCREMENTAL_SCAN = "incremental_scan"

    /**
     * Records under component "work_scheduler", with the stage name as the message, so callers of
     * these stages see no failure.
     */
    private fun notHeld(context: Context, stage: String) =
        RuntimeMetrics.record(context, "work_scheduler", "STAGE_NOT_HELD", message = stage)

    /**
     * APPEND_OR_REPLACE chains the new request after unfinished work of the same name. If that
     * chain failed or was cancelled, a new chain is started instead, so one bad run does not block
     * later requests.
     */
    private fun enqueue(
        context: Context,
        name: String,
        request: OneTimeWorkRequest,
        policy: ExistingWorkPolicy = ExistingWorkPolicy.APPEND_OR_REPLACE,
    ) {
        WorkManager.getInstance(context).enqueueUniqueWork(name, policy, request)
    }
}
