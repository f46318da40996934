/*
 * Holds the id lists and obsoleteOwnedCopies strings produced by persisting one scan page, with
 * every list empty by default.
 */
package com.prinefen.ezledger.data.repository

data class ScanPagePersistResult(
    val insertedIds: List<Long> = emptyList(),
    val changedIds: List<Long> = emptyList(),
    val queuedImageIds: List<Long> = emptyList(),
    val queuedDocumentIds: List<Long> = emptyList(),
    val obsoleteOwnedCopies: List<String> = emptyList(),
)
