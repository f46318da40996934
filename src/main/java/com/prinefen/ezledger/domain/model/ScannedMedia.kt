/*
 * Holds one scanned media item's identity, source location, type and size; sizeKnown defaults to
 * true when callers omit it.
 */
package com.prinefen.ezledger.domain.model

import com.prinefen.ezledger.core.model.MediaKind

data class ScannedMedia(
    val identityHash: String,
    val sourceStableId: String,
    val uri: String,
    val displayName: String,
    val mimeType: String,
    val kind: MediaKind,
    val sizeBytes: Long,
    val sourceCreatedAt: Long,
    val relativePath: String,
    val sizeKnown: Boolean = true,
)
