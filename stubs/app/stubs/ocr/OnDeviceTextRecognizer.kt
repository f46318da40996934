// Stand-in for an on-device OCR engine: runs Debian's `tesseract` CLI (eng+chi_sim) and reads its TSV output.
package stubs.ocr

import java.io.File
import java.io.IOException

data class RecognizedLine(val text: String, val left: Int, val top: Int, val right: Int, val bottom: Int, val confidence: Float) // confidence 0..1

data class RecognizedPage(val width: Int, val height: Int, val lines: List<RecognizedLine>) {
    val text: String get() = lines.joinToString("\n") { it.text }
}

object OnDeviceTextRecognizer {
    fun recognize(image: File, sparse: Boolean = false): RecognizedPage {
        val err = File.createTempFile("tesseract", ".err")
        try {
            val process = ProcessBuilder(
                "tesseract", image.absolutePath, "stdout", "-l", "eng+chi_sim", "--psm", if (sparse) "11" else "3", "tsv"
            ).redirectError(err).start()
            val tsv = process.inputStream.bufferedReader().readText()
            val code = process.waitFor()
            if (code != 0) throw IOException("tesseract exited with $code: ${err.readText().trim()}")
            return parse(tsv)
        } finally {
            err.delete()
        }
    }

    private class Word(val text: String, val left: Int, val top: Int, val right: Int, val bottom: Int, val conf: Float)

    private fun parse(tsv: String): RecognizedPage {
        var width = 0
        var height = 0
        val lines = LinkedHashMap<List<Int>, MutableList<Word>>() // (block, par, line) -> words, in reading order
        for (row in tsv.lineSequence()) {
            val f = row.split('\t', limit = 12)
            if (f.size < 12) continue
            val n = f.take(10).map { it.toIntOrNull() ?: 0 }
            val conf = f[10].toFloatOrNull() ?: -1f
            when {
                f[0] == "1" -> { width = n[8]; height = n[9] }
                f[0] == "5" && conf >= 0 && f[11].isNotBlank() -> lines.getOrPut(listOf(n[2], n[3], n[4])) { mutableListOf() }
                    .add(Word(f[11].trim(), n[6], n[7], n[6] + n[8], n[7] + n[9], conf))
            }
        }
        return RecognizedPage(width, height, lines.values.map { words ->
            val text = StringBuilder(words[0].text)
            for ((a, b) in words.zipWithNext()) {
                if (!(isCjk(a.text.codePointBefore(a.text.length)) && isCjk(b.text.codePointAt(0)))) text.append(' ')
                text.append(b.text)
            }
            RecognizedLine(
                text.toString(), words.minOf { it.left }, words.minOf { it.top }, words.maxOf { it.right },
                words.maxOf { it.bottom }, words.map { it.conf }.average().toFloat() / 100
            )
        })
    }

    private fun isCjk(c: Int) = Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN ||
        Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
        Character.UnicodeBlock.of(c) == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
}
