/*
 * Wraps a worker's run so that each attempt leaves a diagnostics row with its timing, outcome and
 * committed-row count, whether the body returns or throws.
 */
package com.prinefen.ezledger.diagnostics

import android.content.Context
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.data.local.WorkerRunAccounting
import com.prinefen.ezledger.data.local.entity.WorkerRunEntity
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

object WorkerRunRecorder {
    /**
     * Runs a worker's body with a [WorkerRunAccounting] in its coroutine context and records the
     * run: its result (or the exception's class) and the rows it committed.
     */
    suspend fun <T : Any> run(
        appContext: Context,
        workerName: String,
        workId: String,
        runAttempt: Int,
        block: suspend () -> T,
    ): T {
        // The accounting object becomes an element of the coroutine context, so code under block
        // can reach it; its rowsProcessed is read back in finally.
        val accounting = WorkerRunAccounting()
        val startedAt = System.currentTimeMillis()
        var result = "EXCEPTION"
        try {
            // The result is the class's simple name, e.g. "Success" for a returned object of a
            // class named Success; a thrown exception, cancellation included, records its own
            // class name and is rethrown.
            return withContext(accounting) { block() }.also { result = it.javaClass.simpleName }
        } catch (e: Throwable) {
            result = e.javaClass.simpleName
            throw e
        } finally {
            val run = WorkerRunEntity(
                workerName = workerName,
                workId = workId,
                runAttempt = runAttempt,
                startedAt = startedAt,
                finishedAt = System.currentTimeMillis(),
                result = result,
                rowsProcessed = accounting.rowsProcessed,
            )
            // NonCancellable lets the insert run even after the worker was cancelled, and
            // runCatching keeps a failed insert from replacing the body's result or exception.
            withContext(NonCancellable) {
                runCatching {
                    (appContext.applicationContext as EzLedgerApplication).container.database.diagnosticsDao()
                        .insertWorkerRun(run)
                }
            }
        }
    }
}
