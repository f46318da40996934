/*
 * Declares the file_duplicate table: one row per media item, keyed by mediaId, holding its kind,
 * size, hashes, duplicate group key and duplicate state. It is read and written through the
 * hand-built DAO that the database exposes.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.MediaKind

@Entity(tableName = "file_duplicate")
data class FileDuplicateEntity(
    @PrimaryKey val mediaId: Long,
    val kind: MediaKind,
    val sizeBytes: Long,
    val quickHash: String,
    val contentHash: String,
    val duplicateGroupKey: String,
    val duplicateState: DuplicateState,
    val updatedAt: Long,
)
