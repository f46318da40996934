package com.prinefen.ezledger.diagnostics

import android.content.Context

/** Records which step a worker is on, so a stalled step can be told from a slow one. */
object PipelineWorkerHeartbeat {
    fun beat(context: Context, workerName: String, mediaId: Long, step: String) {
        RuntimeMetrics.record(context, "heartbeat", step, message = "worker=$workerName;media=$mediaId")
    }
}
