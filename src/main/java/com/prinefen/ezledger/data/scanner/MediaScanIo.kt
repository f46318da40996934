/*
 * Runs the scanner's MediaStore queries in three ways: a whole snapshot across every full-scan
 * collection, one page of a named collection resumed after an id, and a bounded re-read of
 * specific changed URIs. Each one first normalizes the requested roots the same way, through
 * normalizeRoot, dropping blank and duplicate roots.
 */
package com.prinefen.ezledger.data.scanner

import android.net.Uri
import com.prinefen.ezledger.domain.model.ScannedMedia

data class MediaScanSnapshot(
    val items: List<ScannedMedia>,
    val complete: Boolean,
)

data class MediaScanPage(
    val collectionName: String,
    val items: List<ScannedMedia>,
    val nextAfterId: Long,
    val scannedRows: Int,
    val hasMore: Boolean,
    val complete: Boolean,
    val error: String? = null,
)

private fun normalizedRoots(relativeRoots: List<String>): List<String> =
    relativeRoots.map(MediaStoreScanner::normalizeRoot).filter { it.isNotBlank() }.distinct()

/** Every collection of a full scan in one pass, plus the direct walk of the public folders. */
internal suspend fun scanSnapshotIo(
    relativeRoots: List<String>,
    scanner: MediaStoreScanner,
    includeDirectFallback: Boolean,
): MediaScanSnapshot {
    val roots = normalizedRoots(relativeRoots)
    // The same map is passed to every collection scan and to the direct walk, and it keeps
    // insertion order, so the snapshot lists items in the order the scans added them.
    val out = LinkedHashMap<String, ScannedMedia>()
    // map is eager, so every collection is scanned before all checks the flags; a failed
    // collection does not stop later ones, and the snapshot is complete only when every scan
    // returned true.
    val complete = scanner.fullScanCollectionNames().mapNotNull(scanner::collectionSpec).map { spec ->
        scanner.scanCollection(spec.uri, roots, out, spec.skipImagesAndVideos, spec.dateTakenColumn, spec.filterRootsInCode)
    }.all { it }
    // The direct walk adds to the same map but has no effect on complete.
    if (includeDirectFallback && scanner.canDirectScanPublicStorage()) {
        scanner.scanRequiredPublicRoots(out, MediaStoreScanner.REQUIRED_ROOTS.map(MediaStoreScanner::normalizeRoot))
    }
    return MediaScanSnapshot(out.values.toList(), complete)
}

internal suspend fun scanPageIo(
    relativeRoots: List<String>,
    scanner: MediaStoreScanner,
    collectionName: String,
    afterId: Long,
    limit: Int,
): MediaScanPage {
    val spec = scanner.collectionSpec(collectionName)
        ?: return MediaScanPage(collectionName, emptyList(), afterId, 0, false, complete = false, error = "unsupported_collection")
    return scanner.scanCollectionPage(spec, normalizedRoots(relativeRoots), afterId, limit)
}

internal fun scanChangedUrisIo(
    relativeRoots: List<String>,
    uriTexts: Collection<String>,
    scanner: MediaStoreScanner,
): List<ScannedMedia> {
    val roots = normalizedRoots(relativeRoots)
    // Duplicate URI texts are dropped before the cap, so MAX_INCREMENTAL_URIS counts distinct
    // URIs; URIs beyond the cap are never read, and results that repeat a sourceStableId keep only
    // the first.
    return uriTexts.asSequence()
        .distinct()
        .take(MediaStoreScanner.MAX_INCREMENTAL_URIS)
        .mapNotNull { scanner.scanSingleUri(Uri.parse(it), roots) }
        .distinctBy { it.sourceStableId }
        .toList()
}
