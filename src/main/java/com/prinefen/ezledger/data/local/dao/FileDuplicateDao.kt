/*
 * Room access to file_duplicates, the per-media hash and duplicate-group rows, together with
 * media_files queries that choose what to hash next. pending and pendingCount find media that
 * still need hashing. sameQuick and sameContent look up matches by hash. groupExactContent inserts
 * a whole exact-content group. normalizeGroup moves a group to a new key and sets the states of
 * its members. Each non-annotated wrapper forwards its arguments unchanged to the matching
 * Unfenced query. fenceOwnsClaim reads the worker ledger and the operation owners to decide
 * whether a claim token is still valid.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.entity.FileDuplicateEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

@Dao
interface FileDuplicateDao {
    /**
     * LIMIT 1 returns the first matching row, or null when the media has no duplicate row.
     */
    @Query("SELECT * FROM file_duplicates WHERE mediaId = :mediaId LIMIT 1")
    suspend fun get(mediaId: Long): FileDuplicateEntity?

    @Query("SELECT * FROM file_duplicates WHERE mediaId IN (:mediaIds)")
    suspend fun getByMediaIds(mediaIds: List<Long>): List<FileDuplicateEntity>

    /**
     * Counts the given ids that are images marked protectedByExternalMatch in media_files, not in
     * file_duplicates.
     */
    @Query(
        """
        SELECT COUNT(*) FROM media_files
        WHERE id IN (:mediaIds) AND kind = 'IMAGE' AND protectedByExternalMatch = 1
        """,
    )
    suspend fun countProtectedExactImages(mediaIds: List<Long>): Int

    suspend fun upsert(item: FileDuplicateEntity) {
        upsertUnfenced(item)
    }

    /**
     * REPLACE overwrites any row that conflicts with an existing key, so one call both inserts and
     * updates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertUnfenced(item: FileDuplicateEntity)

    @Query("DELETE FROM file_duplicates WHERE mediaId = :mediaId")
    suspend fun deleteUnfenced(mediaId: Long)

    /**
     * True only when a ledger row for this queue and task has the same claim token and fence as
     * its owning run, and the owner is in state A, C or X. State C passes without any time check.
     * A and X also need a lease that ends after now and a heartbeat in (now-120000, now+300000].
     * With now=1000000, a heartbeat at 900000 passes because it is above 880000, while one at
     * 870000 fails.
     */
    @Query("""
        SELECT EXISTS(
            SELECT 1 FROM worker_task_ledger ledger
            INNER JOIN operation_owners owner ON owner.id = ledger.runId
            WHERE ledger.queue = :queue AND ledger.taskId = :taskId
                AND ledger.claimToken = :token
                AND owner.fence = ledger.fence
                AND owner.state IN ('A', 'C', 'X')
                AND (owner.state = 'C'
                    OR (owner.leaseExpiresAtMs IS NOT NULL
                        AND owner.leaseExpiresAtMs > :now
                        AND owner.heartbeatAtMs IS NOT NULL
                        AND owner.heartbeatAtMs > :now - 120000
                        AND owner.heartbeatAtMs <= :now + 300000))
        )
        """,)
    suspend fun fenceOwnsClaim(
        queue: String,
        taskId: Long,
        token: String,
        now: Long,
    ): Boolean

    suspend fun delete(mediaId: Long) {
        deleteUnfenced(mediaId)
    }

    @Query("SELECT * FROM file_duplicates WHERE duplicateGroupKey = :groupKey ORDER BY mediaId ASC")
    suspend fun groupMembers(groupKey: String): List<FileDuplicateEntity>

    @Query("SELECT * FROM file_duplicates WHERE kind = :kind AND quickHash = :quickHash")
    suspend fun sameQuick(kind: MediaKind, quickHash: String): List<FileDuplicateEntity>

    /**
     * The quick hash and the full hash must both match, and a null full hash never matches.
     */
    @Query("SELECT * FROM file_duplicates WHERE kind = :kind AND quickHash = :quickHash AND fullHash IS NOT NULL AND fullHash = :contentHash")
    suspend fun sameContent(
        kind: MediaKind,
        quickHash: String,
        contentHash: String
    ): List<FileDuplicateEntity>

    /**
     * Rows in any other duplicate state do not add their group key.
     */
    @Query(
        """
        SELECT DISTINCT duplicateGroupKey FROM file_duplicates
        WHERE duplicateState IN ('UNIQUE', 'EXACT_DUPLICATE', 'KEPT_DUPLICATE')
        """,
    )
    suspend fun duplicateGroupKeys(): List<String>

    suspend fun groupExactContent(
        kind: MediaKind,
        quickHash: String,
        contentHash: String,
        groupKey: String,
        preferredId: Long,
        now: Long,
    ) {
        groupExactContentUnfenced(kind, quickHash, contentHash, groupKey, preferredId, now)
    }

    /**
     * Inserts a row for every media_files row with the same kind and both hashes. preferredId
     * becomes UNIQUE and every other row becomes EXACT_DUPLICATE. OR IGNORE skips any row that
     * conflicts with an existing one, so states already stored are not reset.
     */
    @Query(
        """
        INSERT OR IGNORE INTO file_duplicates (mediaId, kind, quickHash, fullHash, duplicateGroupKey, duplicateState, hashedAt, updatedAt)
        SELECT id, kind, quickHash, fullHash, :groupKey, CASE WHEN id = :preferredId THEN 'UNIQUE' ELSE 'EXACT_DUPLICATE' END, :now, :now
        FROM media_files
        WHERE quickHash = :quickHash AND fullHash = :contentHash AND kind = :kind
        """,
    )
    suspend fun groupExactContentUnfenced(
        kind: MediaKind,
        quickHash: String,
        contentHash: String,
        groupKey: String,
        preferredId: Long,
        now: Long,
    )

    suspend fun normalizeGroup(
        groupKey: String,
        preferredId: Long,
        preferredState: DuplicateState,
        now: Long,
    ) {
        normalizeGroupUnfenced(groupKey, preferredId, preferredState, now)
    }

    /**
     * Rekeys every row that shares preferredId's current group key. preferredId takes
     * preferredState, KEPT_DUPLICATE rows stay kept, and all others become EXACT_DUPLICATE. If
     * preferredId has no row, or its key is null, the comparison matches nothing and no row
     * changes.
     */
    @Query(
        """
        UPDATE file_duplicates
        SET duplicateGroupKey = :groupKey,
            duplicateState = CASE
                WHEN mediaId = :preferredId THEN :preferredState
                WHEN duplicateState = 'KEPT_DUPLICATE' THEN 'KEPT_DUPLICATE'
                ELSE 'EXACT_DUPLICATE'
            END,
            updatedAt = :now
        WHERE duplicateGroupKey = (
            SELECT duplicateGroupKey FROM file_duplicates WHERE mediaId = :preferredId
        )
        """,
    )
    suspend fun normalizeGroupUnfenced(
        groupKey: String,
        preferredId: Long,
        preferredState: DuplicateState,
        now: Long,
    )

    suspend fun updateState(mediaId: Long, state: DuplicateState, now: Long) {
        updateStateUnfenced(mediaId, state, now)
    }

    @Query("UPDATE file_duplicates SET duplicateState = :state, updatedAt = :now WHERE mediaId = :mediaId")
    suspend fun updateStateUnfenced(mediaId: Long, state: DuplicateState, now: Long)

    /**
     * Selects confirmed media with a verified system path whose duplicate row is missing,
     * unhashed, on a hash version other than 3, or older than the media row. The newest media come
     * first, up to limit.
     */
    @Query(
        """
        SELECT m.* FROM media_files m
        LEFT JOIN file_duplicates d ON d.mediaId = m.id
        WHERE m.status IN ('ACTIVE', 'ARCHIVED', 'CONFIRMED')
        AND m.physicalConfirmedAt IS NOT NULL
        AND m.systemPathVerified = 1
        AND m.systemVerifiedPath IS NOT NULL
        AND (
            d.mediaId IS NULL
            OR d.hashedAt IS NULL
            OR d.hashAlgorithmVersion != 3
            OR d.updatedAt < m.updatedAt
        )
        ORDER BY m.updatedAt DESC LIMIT :limit
        """,
    )
    suspend fun pending(limit: Int): List<MediaFileEntity>

    /**
     * Uses the same filter as pending but with no order or limit, so the two WHERE clauses must
     * change together.
     */
    @Query(
        """
        SELECT COUNT(*) FROM media_files m
        LEFT JOIN file_duplicates d ON d.mediaId = m.id
        WHERE m.status IN ('ACTIVE', 'ARCHIVED', 'CONFIRMED')
        AND m.physicalConfirmedAt IS NOT NULL
        AND m.systemPathVerified = 1
        AND m.systemVerifiedPath IS NOT NULL
        AND (
            d.mediaId IS NULL
            OR d.hashedAt IS NULL
            OR d.hashAlgorithmVersion != 3
            OR d.updatedAt < m.updatedAt
        )
        """,
    )
    suspend fun pendingCount(): Int

    /**
     * Joins media_records rather than media_files for the protection flag, so duplicate rows
     * without a record are dropped. The newest come first.
     */
    @Query(
        """
        SELECT d.* FROM file_duplicates d
        INNER JOIN media_records r ON r.mediaId = d.mediaId
        WHERE d.kind = 'IMAGE'
        AND r.protectedByExternalMatch = 0
        AND d.duplicateState IN ('UNIQUE', 'EXACT_DUPLICATE', 'KEPT_DUPLICATE')
        ORDER BY d.updatedAt DESC LIMIT :limit
        """,
    )
    suspend fun unresolvedExactImages(limit: Int): List<FileDuplicateEntity>
}
