/*
 * Leases queued MediaStore change URIs to one run at a time. claim picks rows that are ready, or
 * RUNNING rows whose lease has lapsed, and stamps them with a fresh token in one transaction. The
 * repository later deletes each row through finish with that token. A run that outlives its lease
 * loses the row to the next claim, and its own finish then matches nothing.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.prinefen.ezledger.data.local.entity.MediaChangeQueueEntity
import java.util.UUID

/** Durable queue of changed MediaStore URIs; a row is deleted once its change is persisted. */
@Dao
abstract class MediaChangeQueueDao {
    /** A URI already waiting in the queue is not added twice. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insert(rows: List<MediaChangeQueueEntity>)

    @Query("SELECT COUNT(*) FROM media_change_queue")
    abstract suspend fun pendingCount(): Int

    @Query(
        """
        SELECT COUNT(*) FROM media_change_queue
        WHERE (state = 'PENDING' AND availableAt <= :now) OR (state = 'RUNNING' AND leaseUntil <= :now)
        """,
    )
    abstract suspend fun readyCount(now: Long): Int

    @Query(
        """
        SELECT * FROM media_change_queue
        WHERE (state = 'PENDING' AND availableAt <= :now) OR (state = 'RUNNING' AND leaseUntil <= :now)
        ORDER BY id ASC LIMIT :count
        """,
    )
    /**
     * Oldest ids come first; a RUNNING row whose leaseUntil equals now already counts as expired.
     */
    abstract suspend fun claimable(count: Int, now: Long): List<MediaChangeQueueEntity>

    @Query("UPDATE media_change_queue SET state = 'RUNNING', leaseToken = :token, leaseUntil = :leaseUntil WHERE id IN (:ids)")
    abstract suspend fun lease(ids: List<Long>, token: String, leaseUntil: Long)

    @Transaction
    open suspend fun claim(count: Int, leaseMs: Long): List<MediaChangeQueueEntity> {
        val now = System.currentTimeMillis()
        val ready = claimable(count, now)
        if (ready.isEmpty()) return ready
        val token = UUID.randomUUID().toString()
        // For example, leaseMs 120000 at now 1000 gives leaseUntil 121000; the returned copies
        // carry the values just written, without a second read.
        lease(ready.map { it.id }, token, now + leaseMs)
        return ready.map { it.copy(state = "RUNNING", leaseToken = token, leaseUntil = now + leaseMs) }
    }

    @Query("DELETE FROM media_change_queue WHERE id = :id AND leaseToken = :token")
    abstract suspend fun finish(id: Long, token: String)
}
