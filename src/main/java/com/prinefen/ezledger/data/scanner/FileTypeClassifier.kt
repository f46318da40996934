/*
 * Maps a file to a MediaKind from its MIME type and name, and says whether that kind is one the
 * scanner takes. Only image, video and PDF MIME types are trusted; every other file falls through
 * to a lowercase extension lookup in a fixed table.
 */
package com.prinefen.ezledger.data.scanner

import com.prinefen.ezledger.core.model.MediaKind
import java.util.Locale

object FileTypeClassifier {
    /**
     * Each extension sits in exactly one set, so the first matching entry is also the only one.
     */
    private val byExtension = mapOf(
        MediaKind.IMAGE to setOf("jpg", "jpeg", "png", "webp", "heic", "heif", "gif", "bmp"),
        MediaKind.VIDEO to setOf("mp4", "mov", "3gp", "mkv", "webm"),
        MediaKind.PDF to setOf("pdf"),
        MediaKind.WORD to setOf("doc", "docx"),
        MediaKind.EXCEL to setOf("xls", "xlsx", "csv"),
        MediaKind.POWERPOINT to setOf("ppt", "pptx"),
        MediaKind.DOCUMENT to setOf("txt", "rtf", "odt"),
        MediaKind.EMAIL to setOf("eml", "msg"),
        MediaKind.ARCHIVE to setOf("zip", "rar", "7z"),
    )

    /** The MIME type decides images, videos and PDFs; otherwise the file name's extension does. */
    fun classify(displayName: String, mimeType: String): MediaKind {
        val mime = mimeType.lowercase(Locale.ROOT)
        when {
            mime.startsWith("image/") -> return MediaKind.IMAGE
            mime.startsWith("video/") -> return MediaKind.VIDEO
            mime == "application/pdf" -> return MediaKind.PDF
        }
        // A name without a dot gives an empty extension that matches no set, so "README" yields
        // OTHER, while "Scan.JPG" with an unknown MIME type yields IMAGE.
        val ext = displayName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return byExtension.entries.firstOrNull { ext in it.value }?.key ?: MediaKind.OTHER
    }

    fun isSupported(kind: MediaKind): Boolean = kind != MediaKind.OTHER
}
