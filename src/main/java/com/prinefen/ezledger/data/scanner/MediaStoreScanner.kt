/*
 * Collects media and document files from Android's MediaStore and, when all-files access allows
 * it, from a direct walk of public storage folders, turning each accepted row or file into a
 * ScannedMedia record. The suspend entry points move work onto Dispatchers.IO and hand it to
 * helpers. scanCollectionPage reads one page of a collection ordered by _ID, scanCollection reads
 * a whole collection into a map the caller owns, and scanSingleUri resolves one changed URI. The
 * map-building paths key entries by a stable source id made from volume and _ID (or from the file
 * URI) and use putIfAbsent, so the first entry for an id is kept. scanRequiredPublicRoots must run
 * after MediaStore entries are already in its map, because it matches files on disk against them
 * to skip duplicates or fill in missing sizes.
 */
package com.prinefen.ezledger.data.scanner

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.domain.model.ScannedMedia
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Uses the Context for its content resolver and for the app's own internal and external files
 * directories.
 */
class MediaStoreScanner(private val context: Context) {
    /**
     * Internal app directories plus one "persistent_media" directory per external volume.
     * getExternalFilesDirs can return null for a volume that is not mounted, so nulls are dropped.
     */
    private val materializedCopyRoots = listOf(
        File(context.filesDir, "incoming_imports"),
        File(context.filesDir, "persistent_media")
    ) + context.getExternalFilesDirs("persistent_media").filterNotNull()

    companion object {
        // Collection names accepted by collectionSpec and scanPage. Any other name gives no spec.
        const val COLLECTION_DOWNLOADS = "DOWNLOADS"
        const val COLLECTION_FILES = "FILES"
        const val COLLECTION_IMAGES = "IMAGES"
        const val COLLECTION_VIDEO = "VIDEO"

        internal const val MAX_INCREMENTAL_URIS = 64

        // Strips the primary-storage prefix and outer slashes and adds one trailing slash, so
        // "/storage/emulated/0/DCIM" becomes "DCIM/" and " Pictures\Bills\ " becomes
        // "Pictures/Bills/". The trailing slash makes a prefix test match "DCIM/Camera/" but not
        // "DCIMX/". Blank input stays "".
        internal fun normalizeRoot(value: String): String {
            val normalized = value.trim().replace('\\', '/')
                .removePrefix("/storage/emulated/0/")
                .removePrefix("storage/emulated/0/")
                .trim('/')
            return if (normalized.isBlank()) "" else "$normalized/"
        }

        // Absolute paths for the direct fallback walk. scanDirectFallback passes them through
        // normalizeRoot first.
        internal val REQUIRED_ROOTS = listOf(
            "/storage/emulated/0/DCIM/",
            "/storage/emulated/0/Pictures/",
            "/storage/emulated/0/Download/",
            "/storage/emulated/0/Documents/",
        )

        // Uses the text after the last dot, lowercased. A name with no dot, or an unknown
        // extension, gives "".
        private fun guessMime(name: String): String {
            val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext).orEmpty()
        }

        private fun physicalKey(relativePath: String, name: String, kind: MediaKind): String =
            PhysicalSourcePath.key(relativePath, name, kind.name)

        // Joins source key, lowercased name, size and modified time with "|" and returns the
        // SHA-256 hex (64 chars). "A.JPG" and "a.jpg" therefore hash the same, while any change in
        // size or time gives a new hash. If the digest cannot be created, it falls back to the
        // unsigned hex of String.hashCode.
        fun identityHash(sourceKey: String, name: String, size: Long, modified: Long): String {
            val raw = "$sourceKey|${name.lowercase(Locale.ROOT)}|$size|$modified"
            return runCatching {
                MessageDigest.getInstance("SHA-256")
                    .digest(raw.toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            }.getOrElse { raw.hashCode().toUInt().toString(16) }
        }

        private fun stableMediaStoreSourceId(collection: Uri, id: Long): String {
            val volume = collection.pathSegments.firstOrNull()?.lowercase(Locale.ROOT).orEmpty().ifBlank { "external" }
            return stableSourceId("mediastore://${collection.authority.orEmpty()}/$volume/$id")
        }

        // "URI:" followed by the SHA-256 hex of the trimmed text, with the same hashCode fallback
        // as identityHash.
        fun stableSourceId(uriText: String): String =
            "URI:" + runCatching {
                MessageDigest.getInstance("SHA-256")
                    .digest(uriText.trim().toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            }.getOrElse { uriText.trim().hashCode().toUInt().toString(16) }
    }

    /**
     * Accepts only file: URIs with no authority and no "." or ".." segments. The path must lie
     * strictly below one of materializedCopyRoots. The added "/" keeps a sibling such as
     * "persistent_media_old" from matching, and the root directory itself does not match either.
     */
    internal fun isAppOwnedMaterializedUri(text: String): Boolean {
        val uri = Uri.parse(text)
        val path = uri.path ?: return false
        if (uri.scheme != "file" || !uri.authority.isNullOrEmpty() || path.split('/').any { it == "." || it == ".." }) return false
        return materializedCopyRoots.any { root -> path.startsWith(root.absolutePath.trimEnd('/') + "/") }
    }

    /**
     * Same as scanSnapshot, returning only its items.
     */
    suspend fun scan(relativeRoots: List<String>, includeDirectFallback: Boolean = true): List<ScannedMedia> =
        scanSnapshot(relativeRoots, includeDirectFallback).items

    suspend fun scanSnapshot(
        relativeRoots: List<String>,
        includeDirectFallback: Boolean = true,
    ): MediaScanSnapshot = withContext(Dispatchers.IO) {
        scanSnapshotIo(relativeRoots, this@MediaStoreScanner, includeDirectFallback)
    }

    suspend fun scanPage(
        collectionName: String, relativeRoots: List<String>, afterId: Long,
        limit: Int = 96,
    ): MediaScanPage = withContext(Dispatchers.IO) {
        scanPageIo(relativeRoots, this@MediaStoreScanner, collectionName, afterId, limit)
    }

    /**
     * Returns an empty list without all-files access. It starts from an empty map, so no
     * MediaStore entries are there to match against and every supported file found is added.
     * Results are ordered newest first by sourceCreatedAt.
     */
    suspend fun scanDirectFallback(): List<ScannedMedia> = withContext(Dispatchers.IO) {
        if (!canDirectScanPublicStorage()) return@withContext emptyList()
        val results = LinkedHashMap<String, ScannedMedia>()
        val normalizedRoots = REQUIRED_ROOTS.map(::normalizeRoot)
        scanRequiredPublicRoots(results, normalizedRoots)
        results.values.sortedByDescending { it.sourceCreatedAt }
    }

    /**
     * Below Android 11 (R) this is always true. From R on it needs the all-files-access grant.
     */
    internal fun canDirectScanPublicStorage(): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) true else Environment.isExternalStorageManager()

    /**
     * Downloads is added only on Q and later, which matches collectionSpec returning null for it
     * below Q.
     */
    fun fullScanCollectionNames(): List<String> = buildList {
        add(COLLECTION_IMAGES)
        add(COLLECTION_VIDEO)
        add(COLLECTION_FILES)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(COLLECTION_DOWNLOADS)
    }

    /**
     * skipImagesAndVideos leaves out rows classified as IMAGE or VIDEO and drops WIDTH/HEIGHT from
     * the projection. filterRootsInCode checks roots with isInConfiguredRoot instead of SQL.
     */
    internal data class CollectionSpec(
        val name: String,
        val uri: Uri,
        val skipImagesAndVideos: Boolean,
        val dateTakenColumn: String?,
        val filterRootsInCode: Boolean,
        val requiresQ: Boolean = false,
    )

    /**
     * Only Images and Video filter roots in the SQL query. Files and Downloads check them in code,
     * because those rows are also accepted outside the roots.
     */
    internal fun collectionSpec(name: String): CollectionSpec? = when (name) {
        COLLECTION_IMAGES -> CollectionSpec(COLLECTION_IMAGES, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, skipImagesAndVideos = false, dateTakenColumn = MediaStore.Images.Media.DATE_TAKEN, filterRootsInCode = false)
        COLLECTION_VIDEO -> CollectionSpec(COLLECTION_VIDEO, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, skipImagesAndVideos = false, dateTakenColumn = MediaStore.Video.Media.DATE_TAKEN, filterRootsInCode = false)
        COLLECTION_FILES -> CollectionSpec(COLLECTION_FILES, MediaStore.Files.getContentUri("external"), skipImagesAndVideos = true, dateTakenColumn = null, filterRootsInCode = true)
        COLLECTION_DOWNLOADS -> if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) null else
            CollectionSpec(COLLECTION_DOWNLOADS, MediaStore.Downloads.EXTERNAL_CONTENT_URI, skipImagesAndVideos = true, dateTakenColumn = null, filterRootsInCode = true, requiresQ = true)
        else -> null
    }

    internal suspend fun scanCollectionPage(
        spec: CollectionSpec, roots: List<String>, afterId: Long, limit: Int,
    ): MediaScanPage {
        // 按 _ID 递增的 keyset 分页：只取 _ID > afterId 的行，每页最多处理 limit 行。
        val projection = buildList {
            // The projection is made distinct because the date-taken column could repeat a column
            // already listed.
            add(MediaStore.MediaColumns._ID)
            add(MediaStore.MediaColumns.DISPLAY_NAME)
            add(MediaStore.MediaColumns.MIME_TYPE)
            add(MediaStore.MediaColumns.SIZE)
            add(MediaStore.MediaColumns.DATE_MODIFIED)
            if (!spec.skipImagesAndVideos) {
                add(MediaStore.MediaColumns.WIDTH)
                add(MediaStore.MediaColumns.HEIGHT)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(MediaStore.MediaColumns.RELATIVE_PATH)
            spec.dateTakenColumn?.let { add(it) }
        }.distinct().toTypedArray()
        val wheres = mutableListOf("${MediaStore.MediaColumns._ID} > ?")
        val args = mutableListOf(afterId.toString())
        // For Images and Video on Q and later, each root becomes a LIKE prefix, so "DCIM/" gives
        // RELATIVE_PATH LIKE 'DCIM/%'. The root clauses are joined by OR inside parentheses so
        // they combine with the _ID clause by AND.
        if (!spec.filterRootsInCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && roots.isNotEmpty()) {
            wheres += "(" + roots.joinToString(" OR ") { "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?" } + ")"
            args += roots.map { "$it%" }
        }
        val rows = LinkedHashMap<String, ScannedMedia>()
        var scanned = 0
        var nextAfterId = afterId
        var hasMore = false
        return try {
            // The query has no SQL limit and relies on the _ID ascending order. A null cursor
            // returns an incomplete page that keeps afterId unchanged and carries the error
            // "null_cursor".
            val cursor = context.contentResolver.query(
                spec.uri, projection, wheres.joinToString(" AND "), args.toTypedArray(),
                "${MediaStore.MediaColumns._ID} ASC",
            ) ?: return MediaScanPage(spec.name, emptyList(), afterId, 0, false, complete = false, error = "null_cursor")
            cursor.use { c ->
                val idIdx = c.getColumnIndex(MediaStore.MediaColumns._ID)
                val nameIdx = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                val mimeIdx = c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
                val sizeIdx = c.getColumnIndex(MediaStore.MediaColumns.SIZE)
                val modifiedIdx = c.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
                val widthIdx = if (spec.skipImagesAndVideos) -1 else c.getColumnIndex(MediaStore.MediaColumns.WIDTH)
                val heightIdx = if (spec.skipImagesAndVideos) -1 else c.getColumnIndex(MediaStore.MediaColumns.HEIGHT)
                val pathIdx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH) else -1
                val dateTakenIdx = spec.dateTakenColumn?.let { c.getColumnIndex(it) } ?: -1
                // The loop stops on the row after limit rows have been counted. Seeing that extra
                // row is what sets hasMore. With limit 96, the 97th row sets hasMore and is not
                // read.
                while (c.moveToNext()) {
                    if (scanned >= limit) {
                        hasMore = true
                        break
                    }
                    currentCoroutineContext().ensureActive()
                    // A missing _ID column makes every row skip without being counted, so such a
                    // page ends with scanned 0.
                    if (idIdx < 0) continue
                    val id = c.getLong(idIdx)
                    // The cursor position and the count move forward before any filter runs.
                    // scanned therefore counts inspected rows, not returned ones. For example, 96
                    // rows inspected with 10 accepted gives 10 items, scanned = 96 and nextAfterId
                    // = the 96th _ID.
                    nextAfterId = id
                    scanned++
                    val displayName = if (nameIdx >= 0) c.getString(nameIdx)?.trim().orEmpty() else ""
                    if (displayName.isBlank()) continue
                    // Hidden dot-files are dropped.
                    if (displayName.startsWith('.')) continue
                    val mime = if (mimeIdx >= 0) c.getString(mimeIdx).orEmpty() else ""
                    val kind = FileTypeClassifier.classify(displayName, mime)
                    if (!FileTypeClassifier.isSupported(kind)) continue
                    // Files and Downloads also contain image and video rows, which are left to the
                    // Images and Video collections.
                    if (spec.skipImagesAndVideos && (kind == MediaKind.IMAGE || kind == MediaKind.VIDEO)) continue
                    // SIZE 列缺失或为 null 时记为 0 字节并标记 sizeKnown=false
                    val sizeKnown = sizeIdx >= 0 && !c.isNull(sizeIdx)
                    val size = if (sizeKnown) c.getLong(sizeIdx).coerceAtLeast(0) else 0L
                    val width = if (widthIdx >= 0) c.getInt(widthIdx).coerceAtLeast(0) else 0
                    val height = if (heightIdx >= 0) c.getInt(heightIdx).coerceAtLeast(0) else 0
                    // Width and height are 0 when the columns are not queried, so only size is
                    // known to the policy in that case.
                    if (kind == MediaKind.IMAGE && SmallImageImportPolicy.shouldIgnore(size, width, height)) continue
                    // DATE_MODIFIED is in seconds and is scaled to milliseconds. DATE_TAKEN is
                    // already in milliseconds.
                    val modified = if (modifiedIdx >= 0) c.getLong(modifiedIdx).coerceAtLeast(0) * 1000L else 0L
                    val taken = if (dateTakenIdx >= 0) c.getLong(dateTakenIdx).coerceAtLeast(0) else 0L
                    // Capture time is preferred. Without it the modified time is used, which may
                    // be 0.
                    val sourceDate = if (taken > 0) taken else modified
                    val path = if (pathIdx >= 0) c.getString(pathIdx).orEmpty() else ""
                    if (ScanExclusionPolicy.shouldExclude(
                            path,
                            displayName,
                        )
                    ) continue
                    // Roots are checked here only for collections whose SQL had no root clause.
                    if (spec.filterRootsInCode && !isInConfiguredRoot(path, roots, spec.uri, kind)) continue
                    val uriText = ContentUris.withAppendedId(spec.uri, id).toString()
                    // A path such as "DCIM/Camera/" with "a.jpg" gives "DCIM/Camera/a.jpg".
                    // Without a path, the content URI identifies the row.
                    val uniquePath = if (path.isNotBlank()) "${path.trimEnd('/')}/$displayName" else uriText
                    val sourceStableId = stableMediaStoreSourceId(spec.uri, id)
                    val sourceHash = identityHash(uniquePath, displayName, size, sourceDate)
                    // Rows are keyed by stable id, so a repeated id on the page keeps its first
                    // entry.
                    rows.putIfAbsent(sourceStableId, ScannedMedia(sourceHash, sourceStableId, uriText, displayName, mime, kind, size, sourceDate, path, sizeKnown))
                }
            }
            MediaScanPage(spec.name, rows.values.toList(), nextAfterId, scanned, hasMore, complete = true)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // A failed page returns no items and keeps afterId. It has hasMore true and complete
            // false, and the message is cut to 300 characters.
            MediaScanPage(spec.name, emptyList(), afterId, 0, true, complete = false, error = error.message.orEmpty().take(300))
        }
    }

    suspend fun scanChangedUris(uriTexts: Collection<String>, relativeRoots: List<String>): List<ScannedMedia> =
        withContext(Dispatchers.IO) {
            scanChangedUrisIo(relativeRoots, uriTexts, this@MediaStoreScanner)
        }

    /**
     * Any exception gives null. The projection has no WIDTH/HEIGHT, so the small-image check sees
     * only size. DATE_TAKEN is read by a second query.
     */
    internal fun scanSingleUri(uri: Uri, roots: List<String>): ScannedMedia? = runCatching {
        val projection = buildList {
            add(MediaStore.MediaColumns._ID)
            add(MediaStore.MediaColumns.DISPLAY_NAME)
            add(MediaStore.MediaColumns.MIME_TYPE)
            add(MediaStore.MediaColumns.SIZE)
            add(MediaStore.MediaColumns.DATE_MODIFIED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(MediaStore.MediaColumns.RELATIVE_PATH)
        }.toTypedArray()
        context.contentResolver.query(uri, projection, null, null, null)?.use { c ->
            if (!c.moveToFirst()) return@use null
            val idIdx = c.getColumnIndex(MediaStore.MediaColumns._ID)
            val nameIdx = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
            val mimeIdx = c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
            val sizeIdx = c.getColumnIndex(MediaStore.MediaColumns.SIZE)
            val modifiedIdx = c.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
            val pathIdx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH) else -1
            // When the cursor has no _ID column, the id comes from the URI's last segment. A
            // non-numeric segment gives null.
            val id = if (idIdx < 0) uri.lastPathSegment?.toLongOrNull() ?: return@use null else c.getLong(idIdx)
            val name = if (nameIdx >= 0) c.getString(nameIdx)?.trim().orEmpty() else ""
            if (name.isBlank() || name.startsWith('.')) return@use null
            val mime = if (mimeIdx >= 0) c.getString(mimeIdx).orEmpty() else ""
            val kind = FileTypeClassifier.classify(name, mime)
            if (!FileTypeClassifier.isSupported(kind)) return@use null
            // SIZE 列缺失或为 null 时记为 0 字节并标记 sizeKnown=false
            val sizeKnown = sizeIdx >= 0 && !c.isNull(sizeIdx)
            val size = if (sizeKnown) c.getLong(sizeIdx).coerceAtLeast(0L) else 0L
            val modified = if (modifiedIdx < 0) 0L else c.getLong(modifiedIdx).coerceAtLeast(0L) * 1000L
            val path = if (pathIdx < 0) "" else c.getString(pathIdx).orEmpty()
            if (ScanExclusionPolicy.shouldExclude(path, name)) return@use null
            // The collection is chosen by kind, not taken from the incoming URI, so the rebuilt
            // uriText and stable id have the same form as those from collection scans. Non-media
            // rows count as Downloads only when the URI text contains "/downloads/".
            val collection = when (kind) {
                MediaKind.IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                MediaKind.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri.toString().contains("/downloads/")) {
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI
                } else MediaStore.Files.getContentUri("external")
            }
            // Unlike the paged scan, roots are checked in code here for every kind, including
            // images and videos.
            if (!isInConfiguredRoot(path, roots, collection, kind)) return@use null
            val uriText = ContentUris.withAppendedId(collection, id).toString()
            if (kind == MediaKind.IMAGE && SmallImageImportPolicy.shouldIgnore(size, 0, 0)) return@use null
            val identityPath = if (path.isNotBlank()) "${path.trimEnd('/')}/$name" else uriText
            val taken = readDateTaken(Uri.parse(uriText), kind)
            // When both capture and modified times are missing, the current time is used. The
            // collection scans would record 0 in that case.
            val sourceDate = when {
                taken > 0L -> taken
                modified > 0L -> modified
                else -> System.currentTimeMillis()
            }
            val sourceStableId = stableMediaStoreSourceId(Uri.parse(uriText), id)
            ScannedMedia(identityHash(identityPath, name, size, sourceDate), sourceStableId, uriText, name, mime, kind, size, sourceDate, path, sizeKnown)
        }
    }.getOrNull()

    /**
     * Queries DATE_TAKEN only for images and videos. A missing row, a missing column or any
     * failure gives 0.
     */
    private fun readDateTaken(uri: Uri, kind: MediaKind): Long = when (kind) {
        MediaKind.IMAGE, MediaKind.VIDEO -> runCatching {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATE_TAKEN), null, null, null)?.use { c ->
                if (!c.moveToFirst()) return@use 0L
                val idx = c.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN)
                if (idx >= 0) c.getLong(idx).coerceAtLeast(0L) else 0L
            } ?: 0L
        }.getOrDefault(0L)
        else -> 0L
    }

    /**
     * Reads a whole collection, newest modified first, with no paging. It returns false on a null
     * cursor or any exception and true otherwise. Entries go into out with putIfAbsent, so ids
     * already present keep their existing records.
     */
    internal fun scanCollection(
        collection: Uri,
        roots: List<String>,
        out: MutableMap<String, ScannedMedia>,
        skipImagesAndVideos: Boolean,
        dateTakenColumn: String?,
        filterRootsInCode: Boolean,
    ): Boolean = runCatching {
        val projection = buildList {
            add(MediaStore.MediaColumns._ID)
            add(MediaStore.MediaColumns.DISPLAY_NAME)
            add(MediaStore.MediaColumns.MIME_TYPE)
            add(MediaStore.MediaColumns.SIZE)
            add(MediaStore.MediaColumns.DATE_MODIFIED)
            if (!skipImagesAndVideos) {
                add(MediaStore.MediaColumns.WIDTH)
                add(MediaStore.MediaColumns.HEIGHT)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(MediaStore.MediaColumns.RELATIVE_PATH)
            dateTakenColumn?.let { add(it) }
        }.distinct().toTypedArray()
        val where: String?
        val args: Array<String>?
        // 仅 Q+ 能在查询里按 RELATIVE_PATH 限定根目录
        if (!filterRootsInCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && roots.isNotEmpty()) {
            where = roots.joinToString(" OR ") { "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?" }
            args = roots.map { "$it%" }.toTypedArray()
        } else {
            where = null
            args = null
        }
        // 游标为 null 时返回 false，不当作空集合
        val cursor = context.contentResolver.query(
            collection,
            projection,
            where,
            args,
            "${MediaStore.MediaColumns.DATE_MODIFIED} DESC",
        ) ?: return@runCatching false
        cursor.use { c ->
            val idIdx = c.getColumnIndex(MediaStore.MediaColumns._ID)
            val nameIdx = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
            val mimeIdx = c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
            val sizeIdx = c.getColumnIndex(MediaStore.MediaColumns.SIZE)
            val modifiedIdx = c.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
            val widthIdx = if (skipImagesAndVideos) -1 else c.getColumnIndex(MediaStore.MediaColumns.WIDTH)
            val heightIdx = if (skipImagesAndVideos) -1 else c.getColumnIndex(MediaStore.MediaColumns.HEIGHT)
            val pathIdx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH) else -1
            val dateTakenIdx = dateTakenColumn?.let { c.getColumnIndex(it) } ?: -1
            while (c.moveToNext()) {
                val id = c.getLong(idIdx)
                val name = c.getString(nameIdx)?.trim().orEmpty()
                if (name.isBlank()) continue
                // 点文件一律忽略
                if (name.startsWith('.')) continue
                val mime = if (mimeIdx >= 0) c.getString(mimeIdx).orEmpty() else ""
                val kind = FileTypeClassifier.classify(name, mime)
                if (!FileTypeClassifier.isSupported(kind)) continue
                if (skipImagesAndVideos && (kind == MediaKind.IMAGE || kind == MediaKind.VIDEO)) continue
                // SIZE 列缺失或为 null 时记为 0 字节并标记 sizeKnown=false
                val sizeKnown = sizeIdx >= 0 && !c.isNull(sizeIdx)
                val size = if (sizeKnown) c.getLong(sizeIdx).coerceAtLeast(0) else 0L
                val width = if (widthIdx >= 0) c.getInt(widthIdx).coerceAtLeast(0) else 0
                val height = if (heightIdx >= 0) c.getInt(heightIdx).coerceAtLeast(0) else 0
                if (kind == MediaKind.IMAGE && SmallImageImportPolicy.shouldIgnore(size, width, height)) continue
                val modified = if (modifiedIdx >= 0) c.getLong(modifiedIdx).coerceAtLeast(0) * 1000L else 0L
                val taken = if (dateTakenIdx >= 0) c.getLong(dateTakenIdx).coerceAtLeast(0) else 0L
                val sourceDate = if (taken > 0) taken else modified
                val path = if (pathIdx >= 0) c.getString(pathIdx).orEmpty() else ""
                if (ScanExclusionPolicy.shouldExclude(
                        path,
                        name,
                    )
                ) continue
                if (filterRootsInCode && !isInConfiguredRoot(path, roots, collection, kind)) continue
                val uriText = ContentUris.withAppendedId(collection, id).toString()
                val identityPath = if (path.isNotBlank()) "${path.trimEnd('/')}/$name" else uriText
                val hash = identityHash(identityPath, name, size, sourceDate)
                // 扫描身份按 collection+_ID；内容哈希不作为身份键。
                val sourceStableId = stableMediaStoreSourceId(collection, id)
                out.putIfAbsent(sourceStableId, ScannedMedia(hash, sourceStableId, uriText, name, mime, kind, size, sourceDate, path, sizeKnown))
            }
        }
        true
    }.getOrDefault(false)

    /**
     * Expects roots in normalizeRoot form. The path is compared case-insensitively after
     * converting backslashes and removing leading slashes, so "Download/Bills/" matches the root
     * "download/". Below Q, RELATIVE_PATH is not queried and path is always blank, so a row passes
     * only through the Downloads rule or the document-kind rule.
     */
    private fun isInConfiguredRoot(path: String, roots: List<String>, collection: Uri, kind: MediaKind): Boolean {
        val normalized = path.replace('\\', '/').trimStart('/').lowercase(Locale.ROOT)
        if (normalized.isNotBlank() && roots.any { normalized.startsWith(it.lowercase(Locale.ROOT)) }) return true
        // Downloads 集合内的行一律视为在配置根内。
        if (collection == MediaStore.Downloads.EXTERNAL_CONTENT_URI) return true
        // A row with no path is still accepted when it is a document-like kind. Images, videos and
        // other kinds need a root match.
        return path.isBlank() && kind in setOf(
            MediaKind.PDF,
            MediaKind.WORD,
            MediaKind.EXCEL,
            MediaKind.POWERPOINT,
            MediaKind.DOCUMENT,
            MediaKind.EMAIL,
            MediaKind.ARCHIVE,
        )
    }

    /**
     * 直接遍历公共目录，补入 MediaStore 结果里没有的文件；每轮检查的文件数受规则配置的上限约束。
     */
    internal suspend fun scanRequiredPublicRoots(out: MutableMap<String, ScannedMedia>, normalizedRoots: List<String>) {
        // Roots that do not exist are dropped. Aliases of the same folder are merged by canonical
        // path so it is walked once.
        val root = Environment.getExternalStorageDirectory()
        val resolvedRoots = normalizedRoots
            .map { File(root, it.trim('/')) }
            .filter { it.exists() && it.isDirectory }
            .distinctBy { runCatching { it.canonicalPath }.getOrElse { _ -> it.absolutePath } }
        // The configured limit is clamped, so 100 becomes 256 and 20000 becomes 8000.
        val directLimit = EzLedgerRuleConfig.current().classification.directMediaFallbackMaxFiles.coerceIn(256, 8_000)
        var inspected = 0
        val stack = ArrayDeque<File>()
        val directIdentityToStableId = mutableMapOf<String, List<String>>()
        // Indexes the entries already in out by physical key. Each key maps to every stable id
        // that shares it.
        out.values.groupBy { physicalKey(it.relativePath, it.displayName, it.kind) }.forEach { (key, values) -> directIdentityToStableId[key] = values.map(ScannedMedia::sourceStableId) }
        resolvedRoots
            .filter { it.exists() && it.isDirectory }
            .forEach { stack.addLast(it) }
        // Directories are taken from the front and added to the back, so the walk is
        // breadth-first. It ends when the queue is empty or the file limit is reached.
        while (stack.isNotEmpty() && inspected < directLimit) {
            currentCoroutineContext().ensureActive()
            val dir = stack.removeFirst()
            val dirRelative = runCatching {
                dir.relativeTo(root).invariantSeparatorsPath.trim('/').lowercase(Locale.ROOT)
            }.getOrDefault("")
            // dirRelative is lowercased, so "DCIM/Camera" matches too. A failed relativeTo gives
            // "", which never matches.
            val isCanonicalMediaDir = dirRelative == "dcim/camera" ||
                dirRelative == "pictures/screenshots" ||
                dirRelative == "pictures/screenshot"
            // An unreadable directory is treated as empty.
            val children = runCatching { dir.listFiles() }.getOrNull() ?: emptyArray()
            for (child in children) {
                if (child.name.startsWith('.')) continue
                if (child.isDirectory) {
                    // Excluded directories are not entered, so nothing below them is inspected.
                    if (!ScanExclusionPolicy.shouldExclude("", child.name, child.absolutePath)) stack.addLast(child)
                    continue
                }
                // 相机与截图目录下的文件不补扫，只继续遍历其子目录。
                if (isCanonicalMediaDir) continue
                // Only files that are not hidden and not in the camera or screenshot folders count
                // toward the limit, and they count before exclusion and type checks. The file that
                // goes over the limit is not processed.
                inspected += 1
                if (inspected > directLimit) break
                if (ScanExclusionPolicy.shouldExclude("", child.name, child.absolutePath)) continue
                val fileMime = guessMime(child.name)
                val kind = FileTypeClassifier.classify(child.name, fileMime)
                if (!FileTypeClassifier.isSupported(kind)) continue
                val modified = child.lastModified().coerceAtLeast(0)
                // The parent path gets a trailing slash, for example "Download/Bills/", to match
                // the RELATIVE_PATH form used in physicalKey.
                val relativeDir = runCatching {
                    val parent = child.parentFile?.relativeTo(root)?.invariantSeparatorsPath.orEmpty()
                    "${parent.trimEnd('/')}/"
                }.getOrDefault("")
                val size = child.length().coerceAtLeast(0L)
                val identityKey = physicalKey(relativeDir, child.name, kind)
                val matches = directIdentityToStableId[identityKey].orEmpty()
                // Exactly one matching entry is taken to be the same file. The walk only fills in
                // its size when MediaStore had none and the file is non-empty. No match, or more
                // than one, adds the file as a new entry.
                if (matches.size == 1) {
                    val known = out[matches.single()]
                    if (known != null && !known.sizeKnown && size > 0L) {
                        out[known.sourceStableId] = known.copy(sizeBytes = size, sizeKnown = true)
                    }
                    continue
                }
                if (kind == MediaKind.IMAGE && SmallImageImportPolicy.shouldIgnore(child, size)) continue
                val physicalKey = runCatching { child.canonicalPath }.getOrElse { child.absolutePath }
                val hash = identityHash(physicalKey, child.name, size, modified)
                val uriText = Uri.fromFile(child).toString()
                val sourceStableId = stableSourceId(uriText)
                // Recording the new id means a later file with the same physical key in this walk
                // finds one match and is skipped.
                directIdentityToStableId[identityKey] = matches + sourceStableId
                out.putIfAbsent(
                    sourceStableId,
                    ScannedMedia(
                        hash,
                        sourceStableId,
                        uriText,
                        child.name,
                        fileMime,
                        kind,
                        size,
                        modified,
                        relativeDir,
                    ),
                )
            }
        }
    }

    /**
     * storageRoot defaults to primary external storage and can be replaced, for example in tests.
     */
    internal suspend fun readableFallbackUris(
        items: List<ScannedMedia>,
        storageRoot: File = Environment.getExternalStorageDirectory(),
    ): Set<String> = withContext(Dispatchers.IO) {
        readableFallbackUrisIo(items, storageRoot)
    }

    /**
     * 判断 file:// URI 是否正好指向主存储上的 relativePath/displayName。
     */
    internal fun matchesPrimaryFallbackLocator(text: String, relativePath: String, displayName: String): Boolean {
        val uri = Uri.parse(text)
        val path = relativePath.replace('\\', '/').trim('/')
        if (path.isBlank() || path.split('/').any { it == "." || it == ".." }) return false
        val storage = Environment.getExternalStorageDirectory().path.trimEnd('/')
        return uri.scheme == "file" &&
            uri.authority.isNullOrEmpty() &&
            uri.path == "$storage/$path/$displayName"
    }

    internal fun isPrimaryMediaStoreUri(text: String): Boolean {
        val uri = Uri.parse(text)
        val volume = uri.pathSegments.firstOrNull()
        return uri.scheme == "content" && uri.authority == "media" && (volume == "external" || volume == "external_primary")
    }

}
