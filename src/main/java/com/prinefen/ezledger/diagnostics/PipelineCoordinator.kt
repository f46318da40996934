package com.prinefen.ezledger.diagnostics

import android.content.Context

/** Tells the rest of the pipeline that a stage finished for one media item. */
class PipelineCoordinator(private val context: Context) {
    fun stageCompleted(stage: String, mediaId: Long) {
        RuntimeMetrics.record(context, "pipeline", "${stage}_COMPLETED", message = "media=$mediaId")
    }
}
