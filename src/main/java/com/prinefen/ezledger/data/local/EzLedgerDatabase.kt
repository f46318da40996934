/*
 * Declares the app's Room database: sixteen entity tables and an accessor for each DAO. Room
 * generates the implementations behind the abstract accessors. The duplicate DAO is instead built
 * by hand, once and lazily, around this database instance, and returned through a plain function.
 * AppContainer builds the instance that the repository and workers use.
 */
package com.prinefen.ezledger.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.prinefen.ezledger.data.local.dao.DiagnosticsDao
import com.prinefen.ezledger.data.local.dao.DocumentAnalysisDao
import com.prinefen.ezledger.data.local.dao.FileDuplicateDao
import com.prinefen.ezledger.data.local.dao.FileDuplicateDao_Impl
import com.prinefen.ezledger.data.local.dao.ImageAnalysisDao
import com.prinefen.ezledger.data.local.dao.LedgerDao
import com.prinefen.ezledger.data.local.dao.MediaChangeQueueDao
import com.prinefen.ezledger.data.local.dao.MediaDao
import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao
import com.prinefen.ezledger.data.local.dao.WatermarkEvidenceDao
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.EventRecordEntity
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.FileDuplicateEntity
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.JournalDayEntity
import com.prinefen.ezledger.data.local.entity.MaterialAttributeEntity
import com.prinefen.ezledger.data.local.entity.MediaChangeQueueEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.MediaLinkContextEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.local.entity.RuntimeMetricEntity
import com.prinefen.ezledger.data.local.entity.ScanCheckpointEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.data.local.entity.WorkerRunEntity

/**
 * Version 1 with no exported schema: changing an entity's columns needs a higher version and a
 * migration, since the builder in AppContainer sets no fallback and Room will refuse the old file.
 */
@Database(
    entities = [
        MediaFileEntity::class, FileDuplicateEntity::class, ImageAnalysisEntity::class,
        DocumentAnalysisEntity::class, MaterialAttributeEntity::class, WatermarkEvidenceEntity::class,
        ReceiptEntity::class, FileAssociationEntity::class, MediaLinkContextEntity::class,
        EventRecordEntity::class, ProcessingTaskEntity::class, MediaChangeQueueEntity::class,
        ScanCheckpointEntity::class, JournalDayEntity::class, RuntimeMetricEntity::class,
        WorkerRunEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class EzLedgerDatabase : RoomDatabase() {
    abstract fun mediaDao(): MediaDao
    abstract fun processingTaskDao(): ProcessingTaskDao
    abstract fun documentAnalysisDao(): DocumentAnalysisDao
    abstract fun imageAnalysisDao(): ImageAnalysisDao
    abstract fun watermarkEvidenceDao(): WatermarkEvidenceDao
    abstract fun mediaChangeQueueDao(): MediaChangeQueueDao
    abstract fun ledgerDao(): LedgerDao
    abstract fun diagnosticsDao(): DiagnosticsDao

    /** Hand-written implementation; Room generates none for it. */
    private val fileDuplicateDao by lazy { FileDuplicateDao_Impl(this) }
    /**
     * Returns the same lazily built instance on every call; TaskWriteFence and the repository's
     * media-change processing use its fenceOwnsClaim check as the gate for their writes.
     */
    fun fileDuplicateDao(): FileDuplicateDao = fileDuplicateDao
}
