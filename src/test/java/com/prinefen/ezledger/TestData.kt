package com.prinefen.ezledger

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import java.io.File

val app: EzLedgerApplication get() = ApplicationProvider.getApplicationContext()

/** A test picture or file from src/test/resources/media. */
fun fixture(name: String): File = File(EzLedgerApplication::class.java.getResource("/media/$name")!!.toURI())

/** A media row as a scan would store it. */
fun mediaRow(
    name: String,
    kind: MediaKind = MediaKind.IMAGE,
    uri: String = "file:///missing/$name",
    relativePath: String = "DCIM/Camera/",
    takenAt: Long = 1_772_000_000_000,
    discoveredAt: Long = 1L,
    imported: Boolean = true,
) = MediaFileEntity(
    0, "hash-$name", "uid-$name", uri, name, "", kind, 10, takenAt, discoveredAt, discoveredAt, relativePath, null,
    CandidateState.PENDING, 0f, 0, OcrState.NOT_STARTED, 0, false, imported, false,
    "stable-$name", uri, 0, 0, 0, 0, "PRESENT", true,
)

/** Copies a fixture into the app's files and returns a media row that points at the copy. */
fun fileMediaRow(fixtureName: String, name: String = fixtureName, relativePath: String = "DCIM/Camera/"): MediaFileEntity {
    val copy = File(app.filesDir, name).also { fixture(fixtureName).copyTo(it, overwrite = true) }
    return mediaRow(name, uri = "file://${copy.absolutePath}", relativePath = relativePath)
}

/** Waits until a node shows exactly [text]. */
fun ComposeTestRule.awaitText(text: String) = waitUntil(10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
