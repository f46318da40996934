/*
 * Stores the pipeline's work items and hands them out under time-limited leases. Each task row is
 * unique per type and entity. claim leases a batch in one transaction, workers run it, and finish
 * closes it only while the task is still RUNNING. A task whose lease lapses becomes claimable
 * again. The count queries let callers measure backlog by type and priority, or see which entities
 * are being worked on now.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import java.util.UUID

@Dao
abstract class ProcessingTaskDao {
    /** A task that already exists for the same type and entity stays as it is (-1). */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insert(task: ProcessingTaskEntity): Long

    /**
     * Null when the row does not exist; TaskWriteFence reads DONE here to tell a committed write
     * from one that left the task unchanged.
     */
    @Query("SELECT state FROM processing_task WHERE id = :id")
    abstract suspend fun stateOf(id: Long): String?

    @Query(
        """
        SELECT * FROM processing_task WHERE type = :type
          AND ((state = 'PENDING' AND availableAt <= :now) OR (state = 'RUNNING' AND leaseUntil <= :now))
        ORDER BY priority DESC, id ASC LIMIT :count
        """,
    )
    /**
     * Among equal priorities the lower id, inserted earlier, comes first; the repository's
     * priority 50 tasks are taken before 40 and 10.
     */
    abstract suspend fun claimable(type: TaskType, count: Int, now: Long): List<ProcessingTaskEntity>

    @Query("UPDATE processing_task SET state = 'RUNNING', leaseToken = :token, leaseUntil = :leaseUntil, updatedAt = :now WHERE id IN (:ids)")
    abstract suspend fun lease(ids: List<Long>, token: String, leaseUntil: Long, now: Long)

    /**
     * Leases up to [count] ready PENDING tasks, or RUNNING ones whose lease ran out, highest
     * priority first, under one new lease token.
     */
    @Transaction
    open suspend fun claim(type: TaskType, count: Int, leaseMs: Long): List<ProcessingTaskEntity> {
        val now = System.currentTimeMillis()
        val ready = claimable(type, count, now)
        if (ready.isEmpty()) return ready
        val token = UUID.randomUUID().toString()
        lease(ready.map { it.id }, token, now + leaseMs, now)
        // For example, count 3 with only two ready rows leases just those two, both under the same
        // token and leaseUntil.
        return ready.map { it.copy(state = "RUNNING", leaseToken = token, leaseUntil = now + leaseMs, updatedAt = now) }
    }

    /**
     * Returns the number of rows changed, 1 or 0; a PENDING or already DONE task stays as it is,
     * and the repository's calls ignore the count.
     */
    @Query("UPDATE processing_task SET state = 'DONE', updatedAt = :now WHERE id = :id AND state = 'RUNNING'")
    abstract suspend fun finish(id: Long, now: Long): Int

    @Query("SELECT COUNT(*) FROM processing_task WHERE type = :type AND state IN ('PENDING', 'RUNNING')")
    abstract suspend fun activeCount(type: TaskType): Int

    @Query("SELECT COUNT(*) FROM processing_task WHERE type = :type AND priority >= :priority AND state IN ('PENDING', 'RUNNING')")
    abstract suspend fun activeCountAtOrAbove(type: TaskType, priority: Int): Int

    @Query("SELECT COUNT(*) FROM processing_task WHERE type IN ('CLASSIFY', 'OCR') AND state IN ('PENDING', 'RUNNING')")
    abstract suspend fun activePrimaryLocalCount(): Int

    suspend fun readyCount(type: TaskType): Int = readyCountAt(type, System.currentTimeMillis())

    /**
     * Unlike claimable, this count ignores RUNNING rows with a lapsed lease, as does
     * hasReadyPendingAtOrAbove.
     */
    @Query("SELECT COUNT(*) FROM processing_task WHERE type = :type AND state = 'PENDING' AND availableAt <= :now")
    abstract suspend fun readyCountAt(type: TaskType, now: Long): Int

    @Query(
        """
        SELECT EXISTS(SELECT 1 FROM processing_task WHERE type = :type AND priority >= :priority
          AND state = 'PENDING' AND availableAt <= :now)
        """,
    )
    abstract suspend fun hasReadyPendingAtOrAbove(type: TaskType, priority: Int, now: Long): Boolean

    @Query("SELECT COUNT(*) FROM processing_task WHERE type = :type AND priority >= :priority AND state = 'RUNNING' AND leaseUntil > :now")
    abstract suspend fun liveRunningCountAtOrAbove(type: TaskType, priority: Int, now: Long): Int

    suspend fun activeLeasedMediaIds(): List<Long> = leasedEntityIdsAt(System.currentTimeMillis())

    /**
     * DISTINCT collapses several live tasks on one entity into one id; entity ids from every task
     * type come back together.
     */
    @Query("SELECT DISTINCT entityId FROM processing_task WHERE state = 'RUNNING' AND leaseUntil > :now")
    abstract suspend fun leasedEntityIdsAt(now: Long): List<Long>
}
