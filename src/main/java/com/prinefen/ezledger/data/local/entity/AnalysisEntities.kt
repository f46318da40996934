/*
 * Declares the Room tables that attach analysis results and ledger facts to a media item. The
 * image, document, material and watermark tables use mediaId as their primary key, so a media item
 * has at most one row in each. Receipts get their own generated id, but a unique sourceMediaId
 * index also keeps them at one per media item.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState

@Entity(tableName = "image_analysis")
data class ImageAnalysisEntity(
    @PrimaryKey val mediaId: Long,
    val duplicateState: DuplicateState = DuplicateState.NOT_CHECKED,
    val timestampWatermarkLikely: Boolean = false,
    val updatedAt: Long,
)

/**
 * amountFen is null when no amount was read; the repository copies it, with vendor and category,
 * into the receipt row.
 */
@Entity(tableName = "document_analysis")
data class DocumentAnalysisEntity(
    @PrimaryKey val mediaId: Long,
    val documentType: DocumentType = DocumentType.UNKNOWN,
    val rawText: String = "",
    val vendor: String = "",
    val amountFen: Long? = null,
    val category: String? = null,
    val reviewReason: String = "",
    val confidence: Float = 0f,
    val userCorrected: Boolean = false,
    val userConfirmed: Boolean = false,
    val userAiLockMask: Int = 0,
    val updatedAt: Long,
)

@Entity(tableName = "material_attribute")
data class MaterialAttributeEntity(
    @PrimaryKey val mediaId: Long,
    val materialTypeOverride: String,
    val manualReviewedAt: Long,
)

/**
 * Source USER marks evidence a person entered; the repository writes AUTO rows and neither
 * overwrites nor deletes USER rows.
 */
@Entity(tableName = "watermark_evidence")
data class WatermarkEvidenceEntity(
    @PrimaryKey val mediaId: Long,
    val source: String,
    val rawText: String,
    val confidence: Float,
    val reason: String,
    val updatedAt: Long,
)

/**
 * occurredAt is taken from the picture's originalTakenAt, which the nearby-receipt lookup compares
 * against.
 */
@Entity(tableName = "receipt", indices = [Index(value = ["sourceMediaId"], unique = true)])
data class ReceiptEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceMediaId: Long,
    val vendor: String,
    val amountFen: Long?,
    val category: String?,
    val occurredAt: Long,
)

@Entity(tableName = "file_association")
data class FileAssociationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val mediaId: Long,
)

@Entity(tableName = "media_link_context")
data class MediaLinkContextEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val mediaId: Long,
    val source: String?,
    val sourceReceiptId: Long?,
    val projectId: Long?,
    val customerId: Long?,
    val relationType: String?,
    val eventId: Long?,
)

@Entity(tableName = "event_record")
data class EventRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val source: String?,
)
