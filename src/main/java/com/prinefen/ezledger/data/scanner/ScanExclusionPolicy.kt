/*
 * Decides from a file's name, relative path and optional absolute path whether the scanner skips
 * it.
 */
package com.prinefen.ezledger.data.scanner

import java.util.Locale

/** Hidden files and folders, app-private data and thumbnail caches are never scanned. */
object ScanExclusionPolicy {
    private val excludedFolders = setOf("android", "thumbnails", ".thumbnails")

    fun shouldExclude(relativePath: String, displayName: String, absolutePath: String = ""): Boolean {
        if (displayName.startsWith('.')) return true
        val folders = relativePath.replace('\\', '/').split('/').filter { it.isNotBlank() }
        // Folder names match case-insensitively, so "Android/data" is excluded; in the absolute
        // path a lone "." segment is not treated as hidden, but "/storage/.cache/x" is.
        return folders.any { it.startsWith('.') || it.lowercase(Locale.ROOT) in excludedFolders } ||
            absolutePath.replace('\\', '/').split('/').any { it.startsWith('.') && it.length > 1 }
    }
}
