/*
 * Filters scanned items down to the URIs of plain files under the canonical storage root that sit
 * exactly at the item's relative path and name, match its size and can be read. An exception while
 * checking an item counts as not readable. Cancellation is checked between items and still
 * propagates.
 */
package com.prinefen.ezledger.data.scanner

import android.net.Uri
import com.prinefen.ezledger.domain.model.ScannedMedia
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun readableFallbackUrisIo(
    items: List<ScannedMedia>,
    storageRoot: File,
): Set<String> {
    // If the root cannot be resolved, no URIs are returned.
    val root = runCatching { storageRoot.canonicalFile }.getOrNull() ?: return emptySet()
    return items.mapNotNull { item ->
        currentCoroutineContext().ensureActive()
        item.uri.takeIf { runCatching { isReadableFallback(item, root) }.getOrDefault(false) }
    }.toSet()
}

private fun isReadableFallback(item: ScannedMedia, root: File): Boolean {
    val uri = Uri.parse(item.uri)
    // Only file URIs with no authority and a known size qualify.
    if (uri.scheme != "file" || uri.authority?.isNotEmpty() == true || !item.sizeKnown) return false
    val selected = File(uri.path ?: return false)
    val relativePath = item.relativePath.replace('\\', '/').trim('/')
    // Paths with "." or ".." segments are rejected before any path is resolved.
    if (relativePath.split('/').any { it == "." || it == ".." }) return false
    val sourcePath = listOf(relativePath, item.displayName)
        .filter { it.isNotBlank() }
        .joinToString("/")
    val source = File(root, sourcePath)
    val canonicalSelected = selected.canonicalFile
    // The canonical file must lie strictly inside the root and equal the canonical expected path.
    // The name and length are checked on the file as given.
    if (!canonicalSelected.path.startsWith(root.path + File.separator) ||
        canonicalSelected != source.canonicalFile ||
        selected.name != item.displayName ||
        !selected.isFile ||
        selected.length() != item.sizeBytes
    ) return false
    // Reading one byte shows the file opens. A zero-size item passes even though read returns -1.
    return FileInputStream(selected).use { input ->
        input.read() >= 0 || item.sizeBytes == 0L
    }
}
