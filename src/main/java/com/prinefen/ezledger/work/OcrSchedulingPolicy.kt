/*
 * Low-priority OCR is blocked while classification is ready or running. It is also blocked while
 * association is ready or running, unless association is disabled.
 */
package com.prinefen.ezledger.work

internal object OcrSchedulingPolicy {
    fun shouldBlockLowPriorityOcr(
        classificationReady: Boolean,
        classificationRunning: Boolean,
        associationReady: Boolean,
        associationRunning: Boolean,
        associationEnabled: Boolean = true
    ): Boolean = classificationReady || classificationRunning ||
        associationEnabled && (associationReady || associationRunning)

    /**
     * A zero or negative ready count never enqueues.
     */
    fun shouldEnqueue(readyCount: Int): Boolean = readyCount > 0
}
