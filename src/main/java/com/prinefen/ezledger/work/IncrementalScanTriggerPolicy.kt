/*
 * Reconciles only when it was requested, with zero supplied URIs and zero active queue entries.
 */
package com.prinefen.ezledger.work

internal object IncrementalScanTriggerPolicy {
    fun shouldReconcile(
        requested: Boolean,
        suppliedUriCount: Int,
        activeQueueCount: Int
    ): Boolean = requested && suppliedUriCount == 0 && activeQueueCount == 0
}
