/*
 * Holds the Room DAOs for the per-media analysis rows, each keyed by mediaId. Plain inserts ignore
 * a row that already exists, so the first row created for a media item is kept. Upsert replaces
 * the whole row.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity

@Dao
interface DocumentAnalysisDao {
    @Query("SELECT * FROM document_analysis WHERE mediaId = :mediaId")
    suspend fun byMediaAsset(mediaId: Long): DocumentAnalysisEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(analysis: DocumentAnalysisEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(analysis: DocumentAnalysisEntity)

    /** Recognized receipts and invoices that have no cloud AI task yet, oldest first. */
    @Query(
        """
        SELECT mediaId FROM document_analysis
        WHERE documentType IN ('RECEIPT', 'INVOICE')
          AND mediaId NOT IN (SELECT entityId FROM processing_task WHERE type = 'CLOUD_AI')
        ORDER BY updatedAt ASC LIMIT :limit
        """,
    )
    /**
     * The NOT IN test covers CLOUD_AI tasks in any state, so a receipt whose task is already done
     * is not offered again.
     */
    suspend fun withoutCloudAi(limit: Int): List<Long>
}

@Dao
interface ImageAnalysisDao {
    @Query("SELECT * FROM image_analysis WHERE mediaId = :mediaId")
    suspend fun get(mediaId: Long): ImageAnalysisEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(analysis: ImageAnalysisEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(analysis: ImageAnalysisEntity)
}

@Dao
interface WatermarkEvidenceDao {
    @Query("SELECT * FROM watermark_evidence WHERE mediaId = :mediaId")
    suspend fun get(mediaId: Long): WatermarkEvidenceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(evidence: WatermarkEvidenceEntity)

    /**
     * Rows whose source is USER survive; the returned count of removed rows tells the repository
     * whether anything changed.
     */
    @Query("DELETE FROM watermark_evidence WHERE mediaId = :mediaId AND source != 'USER'")
    suspend fun deleteUnverified(mediaId: Long): Int
}
