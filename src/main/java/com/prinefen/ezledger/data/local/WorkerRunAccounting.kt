/*
 * Keeps a running count of rows committed during a worker run, carried as a coroutine context
 * element. Callers record each committed outcome, and rowsProcessed reads the total, which is
 * updated atomically.
 */
package com.prinefen.ezledger.data.local

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class WorkerRunAccounting : AbstractCoroutineContextElement(Key) {
    private val processed = AtomicInteger(0)

    val rowsProcessed: Int
        get() = processed.get()

    internal fun recordCommitted(
        outcome: WorkerTaskRowOutcome,
        rows: Int = 1,
    ) {
        // A negative row count throws IllegalArgumentException.
        require(rows >= 0)
        // Zero rows and outcomes that do not count as processed leave the total unchanged.
        if (outcome.countsAsProcessed && rows > 0) {
            processed.addAndGet(rows)
        }
    }

    companion object Key : CoroutineContext.Key<WorkerRunAccounting>
}
