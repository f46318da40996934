package com.prinefen.ezledger.domain.ai

import android.content.Context
import android.net.Uri
import java.io.File

/** The OCR engines' staged copies of media, as plain files the recognizer can read. */
object OcrPreprocessCache {
    private fun dir(context: Context) = File(context.cacheDir, "ocr_preprocess").apply { mkdirs() }

    /** Copies the content behind [uri] once; [key] is the media id where there is one. */
    fun stage(context: Context, key: String, uri: String): File {
        val file = File(dir(context), "$key.img")
        if (!file.isFile || file.length() == 0L) {
            val input = context.contentResolver.openInputStream(Uri.parse(uri)) ?: error("cannot open $uri")
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
        }
        return file
    }

    /** Deletes every staged copy except those of media whose tasks still hold a lease. */
    fun trim(context: Context, leasedMediaIds: Set<Long>) {
        dir(context).listFiles()?.forEach { file ->
            if (file.nameWithoutExtension.toLongOrNull() !in leasedMediaIds) file.delete()
        }
    }
}
