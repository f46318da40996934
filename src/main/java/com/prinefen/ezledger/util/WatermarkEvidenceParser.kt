package com.prinefen.ezledger.util

/** Reads the text a watermark camera stamps onto a photo. */
object WatermarkEvidenceParser {
    private val clockLine = Regex("""^\s*(?:[01]?\d|2[0-3])[:：][0-5]\d(?::[0-5]\d)?\s*$""")
    private val locationLabel = Regex("""(?i)(经度|纬度|海拔|地址|定位|latitude|longitude|\b(?:lat|lon|lng)\b|\d{1,3}\.\d{3,}\s*°?\s*[NSEW])""")

    /** A stamp is anchored by its time printed on a line of its own, or by a coordinates or address label. */
    fun hasOverlayAnchorCandidate(text: String): Boolean =
        text.lineSequence().any { clockLine.matches(it) } || locationLabel.containsMatchIn(text)
}
