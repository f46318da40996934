/*
 * Declares the bookkeeping tables of the scan and processing pipeline: leased task and
 * change-queue rows, per-collection scan checkpoints, per-day journal types, and diagnostic metric
 * and worker-run rows. state is free text; the DAO queries use PENDING, RUNNING and DONE.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.prinefen.ezledger.core.model.TaskType

/**
 * The unique (type, entityId) index turns a second task of one type for the same entity into an
 * ignored insert, whatever state the first is in.
 */
@Entity(tableName = "processing_task", indices = [Index(value = ["type", "entityId"], unique = true)])
data class ProcessingTaskEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: TaskType,
    val entityId: Long,
    val priority: Int,
    val state: String = "PENDING",
    val leaseToken: String = "",
    val leaseUntil: Long = 0,
    val availableAt: Long = 0,
    val updatedAt: Long = 0,
)

/**
 * The unique uri index keeps one row per URI in the queue.
 */
@Entity(tableName = "media_change_queue", indices = [Index(value = ["uri"], unique = true)])
data class MediaChangeQueueEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uri: String,
    val state: String = "PENDING",
    val leaseToken: String = "",
    val leaseUntil: Long = 0,
    val availableAt: Long = 0,
)

/**
 * afterId is the last MediaStore id persisted; complete false means the next scan resumes after
 * it.
 */
@Entity(tableName = "scan_checkpoint")
data class ScanCheckpointEntity(
    @PrimaryKey val collection: String,
    val afterId: Long,
    val complete: Boolean,
    val updatedAt: Long,
)

@Entity(tableName = "journal_day")
data class JournalDayEntity(
    @PrimaryKey val dayUtcMs: Long,
    val journalType: String,
)

@Entity(tableName = "runtime_metric")
data class RuntimeMetricEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val area: String,
    val event: String,
    val count: Long,
    val durationMs: Long,
    val message: String,
    val recordedAt: Long,
)

@Entity(tableName = "worker_run")
data class WorkerRunEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val workerName: String,
    val workId: String,
    val runAttempt: Int,
    val startedAt: Long,
    val finishedAt: Long,
    val result: String,
    val rowsProcessed: Int,
)
