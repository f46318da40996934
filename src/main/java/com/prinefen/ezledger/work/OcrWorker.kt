package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

class OcrWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        return WorkerRunRecorder.run(
            context = applicationContext,
            worker = javaClass.simpleName,
            uniqueWorkName = id.toString(),
            runAttempt = runAttemptCount
        ) {
            runWorkerBody()
        }
    }

    private companion object {
        const val CURRENT_LOCAL_PRIORITY_FLOOR = 50
        /**
         * Defined as the local floor, so changing that value also changes this one.
         */
        const val CURRENT_PRIORITY_FLOOR = CURRENT_LOCAL_PRIORITY_FLOOR
        /**
         * 180_000 ms is three minutes.
         */
        const val OCR_LEASE_MS = 180_000L
        const val WATERMARK_VERIFY_TIMEOUT_MS = 28_000L
    }
}
