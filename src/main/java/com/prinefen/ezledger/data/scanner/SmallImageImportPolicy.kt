package com.prinefen.ezledger.data.scanner

import android.graphics.BitmapFactory
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import java.io.File

/** Icons, thumbnails and other tiny images are not imported; an unknown size or edge (0) is not held against a file. */
object SmallImageImportPolicy {
    fun shouldIgnore(sizeBytes: Long, width: Int, height: Int): Boolean {
        val rules = EzLedgerRuleConfig.current().classification
        return sizeBytes in 1 until rules.minImageBytes ||
            width in 1 until rules.minImageEdgePx ||
            height in 1 until rules.minImageEdgePx
    }

    fun shouldIgnore(file: File, sizeBytes: Long): Boolean {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching { BitmapFactory.decodeFile(file.path, bounds) }
        return shouldIgnore(sizeBytes, bounds.outWidth, bounds.outHeight)
    }
}
