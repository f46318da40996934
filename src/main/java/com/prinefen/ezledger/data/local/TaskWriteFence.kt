package com.prinefen.ezledger.data.local

import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.currentCoroutineContext

object TaskWriteFence {
    /**
     * Runs [block] for a claimed task only while its lease is still this claim's own. A block that
     * throws leaves the task as it is, so it is claimed again once the lease runs out; the caller
     * goes on with its other tasks. Returns whether the block ran to its end.
     */
    suspend fun run(db: EzLedgerDatabase, task: ProcessingTaskEntity, block: suspend () -> Unit): Boolean {
        if (!db.fileDuplicateDao().fenceOwnsClaim("processing", task.id, task.leaseToken, System.currentTimeMillis())) {
            return false
        }
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return false
        }
        val outcome = if (db.processingTaskDao().stateOf(task.id) == "DONE") {
            WorkerTaskRowOutcome.COMMITTED
        } else {
            WorkerTaskRowOutcome.UNCHANGED
        }
        currentCoroutineContext()[WorkerRunAccounting]?.recordCommitted(outcome)
        return true
    }
}
