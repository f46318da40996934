/*
 * Appends runtime metric and worker-run rows; with the default conflict strategy and an id of 0,
 * each insert adds a new row under a generated id.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import com.prinefen.ezledger.data.local.entity.RuntimeMetricEntity
import com.prinefen.ezledger.data.local.entity.WorkerRunEntity

@Dao
interface DiagnosticsDao {
    @Insert
    suspend fun insertMetric(metric: RuntimeMetricEntity)

    @Insert
    suspend fun insertWorkerRun(run: WorkerRunEntity)
}
