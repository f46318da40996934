/*
 * Reads and writes the ledger tables for the repository. Every save uses REPLACE: a journal day or
 * material attribute is replaced by its primary key, and a receipt by its unique sourceMediaId
 * index. As a result, one source media item keeps at most one receipt row.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.prinefen.ezledger.data.local.entity.JournalDayEntity
import com.prinefen.ezledger.data.local.entity.MaterialAttributeEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import kotlinx.coroutines.flow.Flow

/** Journal types per day, material type overrides and receipts. */
@Dao
interface LedgerDao {
    @Query("SELECT * FROM journal_day")
    fun observeJournalDays(): Flow<List<JournalDayEntity>>

    /**
     * Null when the day has no saved row; the repository then treats the day as GENERAL.
     */
    @Query("SELECT journalType FROM journal_day WHERE dayUtcMs = :dayUtcMs")
    suspend fun journalType(dayUtcMs: Long): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveJournalDay(day: JournalDayEntity)

    @Query("SELECT * FROM material_attribute WHERE mediaId = :mediaId")
    suspend fun materialAttribute(mediaId: Long): MaterialAttributeEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveMaterialAttribute(attribute: MaterialAttributeEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveReceipt(receipt: ReceiptEntity)

    @Query("SELECT * FROM receipt WHERE sourceMediaId IN (:mediaIds) ORDER BY occurredAt ASC")
    suspend fun receiptsFor(mediaIds: List<Long>): List<ReceiptEntity>

    /**
     * BETWEEN includes both ends; the given media item's own receipt is left out.
     */
    @Query("SELECT * FROM receipt WHERE occurredAt BETWEEN :from AND :to AND sourceMediaId != :mediaId")
    suspend fun receiptsBetween(from: Long, to: Long, mediaId: Long): List<ReceiptEntity>
}
