/*
 * Runs a background scan of the configured directories, records counts and timings, and enqueues
 * follow-up classification, document-parse and duplicate-check work. doWork passes the body to
 * WorkerRunRecorder.run with the worker name, id and attempt count. The body waits on the
 * repository's startup policy, then either skips to an incremental drain or performs the full
 * scan. Errors are retried twice before the worker fails, while cancellation propagates.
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

class ScanWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = WorkerRunRecorder.run(
        applicationContext,
        javaClass.simpleName,
        id.toString(),
        runAttemptCount
    ) {
        runWorkerBody()
    }

    private suspend fun runWorkerBody(): Result {
        return try {
            val app = applicationContext as EzLedgerApplication
            val repository = app.container.repository
            // Waits on the repository's startup policy before any scan state is read.
            repository.awaitStartupPolicyForWorker()
            val forceFullScan = inputData.getBoolean(KEY_FORCE_FULL, false)
            // A finished baseline scan with no pending checkpoint only needs the incremental drain.
            if (
                !forceFullScan &&
                repository.hasCompletedFullScan() &&
                !repository.hasIncompleteFullScanCheckpoint()
            ) {
                RuntimeMetrics.record(applicationContext, "scan", "SKIPPED_ALREADY_BASELINED")
                WorkScheduler.enqueueIncrementalDrain(applicationContext)
                return Result.success(workDataOf("skipped" to true))
            }
            // The elapsed time covers only scanConfiguredDirectories and is logged with the
            // DISCOVERED metric.
            val scanStarted = System.currentTimeMillis()
            val summary = repository.scanConfiguredDirectories()
            val scanElapsed = System.currentTimeMillis() - scanStarted
            RuntimeMetrics.record(applicationContext, "scan", "DISCOVERED", summary.discovered.toLong(), scanElapsed)
            RuntimeMetrics.record(applicationContext, "scan", "INSERTED", summary.inserted.toLong())
            RuntimeMetrics.record(applicationContext, "scan", "AUTO_IMPORTED", summary.autoImported.toLong())

            if (summary.queuedImages > 0) {
                WorkScheduler.enqueueClassification(applicationContext)
            }
            if (summary.queuedDocuments > 0) {
                WorkScheduler.enqueueDocumentParse(applicationContext)
            }
            // Enqueued after every scan that is not skipped, even when no images or documents were
            // queued.
            WorkScheduler.enqueueFileDuplicateCheck(applicationContext)

            // Progress carries all five counters, while the success output below keeps only
            // inserted and autoImported.
            setProgress(
                workDataOf(
                    "discovered" to summary.discovered,
                    "inserted" to summary.inserted,
                    "autoImported" to summary.autoImported,
                    "queuedImages" to summary.queuedImages,
                    "queuedDocuments" to summary.queuedDocuments
                )
            )
            Result.success(
                workDataOf(
                    "inserted" to summary.inserted,
                    "autoImported" to summary.autoImported
                )
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancellation stops the coroutine instead of being treated as a
            // failure and retried.
            throw e
        } catch (t: Throwable) {
            // runAttemptCount starts at 0, so attempts 0 and 1 retry, and the third run (count 2)
            // fails with the exception message, or an empty string when it is null.
            if (runAttemptCount < 2) {
                Result.retry()
            } else {
                Result.failure(workDataOf("error" to (t.message ?: "")))
            }
        }
    }

    companion object {
        /**
         * Read with a default of false; true bypasses the already-baselined skip.
         */
        const val KEY_FORCE_FULL = "force_full_scan"
    }
}
