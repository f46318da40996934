/*
 * Declares media_file, with one row per file a scan found. The unique sourceStableId index is how
 * the repository matches a rescanned file to its row: it looks the row up and updates it, and a
 * second insert with the same id is ignored. A changed identityHash between scans puts the row's
 * id in the repository's changed list.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState

/**
 * An id of 0 lets Room generate the id on insert.
 */
@Entity(tableName = "media_file", indices = [Index(value = ["sourceStableId"], unique = true)])
data class MediaFileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val identityHash: String,
    val fileUid: String,
    val uri: String,
    val displayName: String,
    val mimeType: String,
    val kind: MediaKind,
    val sizeBytes: Long,
    val sourceCreatedAt: Long,
    val discoveredAt: Long,
    val importedAt: Long,
    val relativePath: String,
    val importSessionId: Long?,
    val candidateState: CandidateState,
    val candidateScore: Float,
    val classifierVersion: Int,
    val ocrState: OcrState,
    val ocrAccuracy: Int,
    val manualKindOverride: Boolean,
    val isImported: Boolean,
    val isDeleted: Boolean,
    val sourceStableId: String,
    val sourceUri: String,
    val lastSeenAt: Long,
    val lastSeenScanId: Long,
    val missingSince: Long,
    val missingScanCount: Int,
    val sourceState: String,
    val trackedByScan: Boolean,
) {
    /** When the picture was taken as the source reports it, else when it was found. */
    val originalTakenAt: Long
        get() = if (sourceCreatedAt > 0) sourceCreatedAt else discoveredAt
}
