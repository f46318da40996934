/*
 * Writes diagnostic counters and timings as rows in the app database, using the application
 * container's scope.
 */
package com.prinefen.ezledger.diagnostics

import android.content.Context
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.data.local.entity.RuntimeMetricEntity
import kotlinx.coroutines.launch

object RuntimeMetrics {
    /** Stores one metrics row; the write runs in the background so any thread may call this. */
    fun record(
        context: Context,
        area: String,
        event: String,
        count: Long = 1,
        durationMs: Long = 0,
        message: String = "",
    ) {
        // The cast requires the application to be an EzLedgerApplication; with any other
        // application it throws ClassCastException here.
        val container = (context.applicationContext as EzLedgerApplication).container
        val row = RuntimeMetricEntity(
            area = area,
            event = event,
            count = count,
            durationMs = durationMs,
            message = message,
            recordedAt = System.currentTimeMillis(),
        )
        // The timestamp is taken at call time, not when the insert runs; launch returns at once,
        // so an insert failure never reaches the caller.
        container.appScope.launch { container.database.diagnosticsDao().insertMetric(row) }
    }
}
