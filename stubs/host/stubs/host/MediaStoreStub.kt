// Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks: serves the files under
// DCIM, Pictures, Download and Documents in the emulated shared storage from an in-memory SQLite table that is synced
// with the file system on every query, so the caller's selection and sort order run as real SQL.
package stubs.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class MediaStoreStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT, " +
                "mime_type TEXT, _size INTEGER, date_modified INTEGER, width INTEGER, height INTEGER, " +
                "relative_path TEXT, datetaken INTEGER)"
        )
        return true
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // Rows are refreshed from the files on disk at every query, so a file copied into shared
        // storage shows up at once; Android's MediaStore lists such a file only after the media
        // scanner has indexed it.
        sync()
        val columns = projection?.map { if (it in COLUMNS) it else "NULL AS \"$it\"" }?.toTypedArray()
        val where = if (selection.isNullOrBlank()) filter(uri) else "($selection) AND ${filter(uri)}"
        val id = uri.lastPathSegment?.toLongOrNull()
        val args = if (id == null) selectionArgs else (selectionArgs ?: emptyArray()) + id.toString()
        return db.query("files", columns, where, args, null, null, sortOrder).apply {
            setNotificationUri(context!!.contentResolver, uri)
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = item(uri, "_data") ?: throw FileNotFoundException("No media item $uri")
        // The mode is ignored and the file is always opened read-only, whereas Android's
        // MediaStore honours write modes for items the caller may change.
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = item(uri, "mime_type")

    /** One column of a single-item uri's row, or null. */
    private fun item(uri: Uri, column: String): String? =
        if (uri.lastPathSegment?.toLongOrNull() == null) null
        else query(uri, arrayOf(column), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * All writes throw here, unlike Android's MediaStore, which inserts, updates and deletes items
     * the caller is allowed to change.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("MediaStoreStub is read-only")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("MediaStoreStub is read-only")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("MediaStoreStub is read-only")

    /** The rows of a collection uri such as content://media/external/images/media, or of one item: .../<id>. */
    private fun filter(uri: Uri): String {
        val segments = uri.pathSegments
        val id = segments.lastOrNull()?.toLongOrNull()
        val filter = when ((if (id == null) segments else segments.dropLast(1)).drop(1).joinToString("/")) {
            "images/media" -> "mime_type LIKE 'image/%'"
            "video/media" -> "mime_type LIKE 'video/%'"
            "file" -> "1"
            "downloads" -> "relative_path LIKE 'Download/%'"
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        return if (id == null) "($filter)" else "($filter AND _id = ?)"
    }

    /** Drops the rows of vanished files, refreshes changed ones and numbers new ones, oldest first. */
    private fun sync() {
        val storage = Environment.getExternalStorageDirectory()
        val files = ROOTS.flatMap { File(storage, it).walk().filter(File::isFile).toList() }
        val known = HashMap<String, Pair<Long, Long>>()
        db.rawQuery("SELECT _data, _size, date_modified FROM files", null).use {
            while (it.moveToNext()) known[it.getString(0)] = it.getLong(1) to it.getLong(2)
        }
        val paths = files.map { it.absolutePath }.toSet()
        for (path in known.keys - paths) db.delete("files", "_data = ?", arrayOf(path))
        for (file in files.sortedWith(compareBy({ it.lastModified() }, { it.absolutePath }))) {
            if (known[file.absolutePath] == file.length() to file.lastModified() / 1000) continue
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: ""
            // Only images get their bounds decoded, so videos get width and height 0 in this stub,
            // while Android's MediaStore records a video's dimensions.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            if (mime.startsWith("image/")) BitmapFactory.decodeFile(file.path, bounds)
            val values = ContentValues().apply {
                put("_data", file.absolutePath)
                put("_display_name", file.name)
                put("mime_type", mime)
                put("_size", file.length())
                put("date_modified", file.lastModified() / 1000)
                put("width", bounds.outWidth.coerceAtLeast(0))
                put("height", bounds.outHeight.coerceAtLeast(0))
                put("relative_path", file.parentFile!!.relativeTo(storage).path + "/")
                put("datetaken", if (mime.startsWith("image/") || mime.startsWith("video/")) file.lastModified() else null)
            }
            if (file.absolutePath in known) db.update("files", values, "_data = ?", arrayOf(file.absolutePath))
            else db.insert("files", null, values)
        }
    }

    companion object {
        private val ROOTS = listOf("DCIM", "Pictures", "Download", "Documents")
        private val COLUMNS = setOf(
            "_id", "_data", "_display_name", "mime_type", "_size", "date_modified", "width", "height", "relative_path", "datetaken"
        )

        fun install(): MediaStoreStub = Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")

        fun addFile(context: Context, source: File, relativePath: String, displayName: String = source.name): Uri {
            val target = File(Environment.getExternalStorageDirectory(), relativePath).resolve(displayName)
            source.copyTo(target, overwrite = true)
            val files = MediaStore.Files.getContentUri("external")
            val id = context.contentResolver.query(files, arrayOf("_id"), "_data = ?", arrayOf(target.absolutePath), null)!!
                .use { check(it.moveToFirst()) { "$target is not under DCIM, Pictures, Download or Documents" }; it.getLong(0) }
            return ContentUris.withAppendedId(files, id).also { context.contentResolver.notifyChange(it, null) }
        }
    }
}
