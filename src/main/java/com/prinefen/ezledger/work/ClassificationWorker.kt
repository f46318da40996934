/*
 * Drains CLASSIFY tasks. It claims them 32 at a time with a 60-second lease and passes each to
 * repository.handOffToOcr inside TaskWriteFence.run, until a claim returns nothing. When at least
 * one task was handed on, it schedules further OCR work and a file duplicate check.
 * WorkerRunRecorder wraps the whole run.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

/**
 * Claims CLASSIFY tasks. There is no classifier model in this build: every queued image is handed
 * on to OCR (see EzLedgerRepository.handOffToOcr).
 */
class ClassificationWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(
        appContext = applicationContext,
        workerName = javaClass.simpleName,
        workId = id.toString(),
        runAttempt = runAttemptCount,
    ) { runWorkerBody() }

    private suspend fun runWorkerBody(): Result {
        val repository = (applicationContext as EzLedgerApplication).container.repository
        // Waits on the repository's startup policy before any task is claimed.
        repository.awaitStartupPolicyForWorker()
        val db = repository.database
        var handedOn = 0
        while (true) {
            val tasks = db.processingTaskDao().claim(TaskType.CLASSIFY, CLAIM_COUNT, LEASE_MS)
            if (tasks.isEmpty()) break
            tasks.forEach { task ->
                TaskWriteFence.run(db, task) {
                    repository.handOffToOcr(task)
                    // The count is taken inside the fence block, so only blocks that actually ran
                    // are counted.
                    handedOn += 1
                }
            }
        }
        if (handedOn > 0) {
            WorkScheduler.continueOcr(applicationContext)
            // Images are hashed for duplicates once they have their image analysis.
            WorkScheduler.enqueueFileDuplicateCheck(applicationContext)
        }
        // handedOn is returned as output data; it is zero when the queue was already empty.
        return Result.success(workDataOf("handedOn" to handedOn))
    }

    private companion object {
        const val CLAIM_COUNT = 32
        const val LEASE_MS = 60_000L
    }
}
