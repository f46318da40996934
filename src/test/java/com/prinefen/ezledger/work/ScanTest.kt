/*
 * Tests how media is found and filtered. A forced full scan over files in external storage inserts
 * only supported, visible, large-enough files. It queues classification for the images, and a
 * later scan without force is skipped. Repeated observer changes for one URI give one row and an
 * empty change queue. The pure rules of FileTypeClassifier, ScanExclusionPolicy and
 * SmallImageImportPolicy are checked directly.
 */
package com.prinefen.ezledger.work

import android.os.Environment
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.prinefen.ezledger.app
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.scanner.FileTypeClassifier
import com.prinefen.ezledger.data.scanner.ScanExclusionPolicy
import com.prinefen.ezledger.data.scanner.SmallImageImportPolicy
import com.prinefen.ezledger.fixture
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.HostApplication
import stubs.host.MediaStoreStub

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private val db = app.container.database

    /**
     * Sorted, so the checks do not depend on insert or query order.
     */
    private suspend fun names() = db.mediaDao().observeActive().first().map { it.displayName }.sorted()

    /**
     * Runs raw SQL on the Room database and returns the first column of the first row.
     */
    private fun count(sql: String) = db.openHelper.readableDatabase.query(sql).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun fullScanInsertsSupportedFilesOnceAndIsThenBaselined() = runBlocking {
        HostApplication.awaitWork(app)
        val storage = Environment.getExternalStorageDirectory()
        fixture("receipt.png").copyTo(File(storage, "DCIM/Camera/receipt.png"))
        fixture("screenshot.png").copyTo(File(storage, "Pictures/Screenshots/shot.png"))
        // A dot-named file in a normal folder must be excluded by its name.
        fixture("receipt.png").copyTo(File(storage, "DCIM/Camera/.hidden.png"))
        // A tiny image is expected to be ignored by the small-image rule.
        fixture("tiny.png").copyTo(File(storage, "DCIM/Camera/tiny.png"))
        File(storage, "Download").mkdirs()
        File(storage, "Download/statement.pdf").writeText("%PDF-1.4")
        File(storage, "Download/notes.bin").writeText("?")

        val scan = TestListenableWorkerBuilder<ScanWorker>(app)
            .setInputData(workDataOf(ScanWorker.KEY_FORCE_FULL to true)).build().doWork()
        // Of the six files, only receipt.png, shot.png and statement.pdf count. Hidden, tiny and
        // unsupported files are left out.
        assertEquals(3, (scan as ListenableWorker.Result.Success).outputData.getInt("inserted", -1))
        assertEquals(listOf("receipt.png", "shot.png", "statement.pdf"), names())
        // Only the two images get CLASSIFY tasks, not the PDF.
        assertEquals(2, count("SELECT COUNT(*) FROM processing_task WHERE type = 'CLASSIFY'"))

        // Without KEY_FORCE_FULL, the earlier full scan counts as a baseline and this run reports
        // skipped.
        val again = TestListenableWorkerBuilder<ScanWorker>(app).build().doWork() as ListenableWorker.Result.Success
        assertTrue(again.outputData.getBoolean("skipped", false))
        HostApplication.awaitWork(app)
        assertEquals(3, names().size)
    }

    @Test
    fun changedUriFromTheObserverIsInsertedOnce() = runBlocking {
        HostApplication.awaitWork(app)
        // The same file and name are added twice, waiting for the pipeline each time.
        repeat(2) {
            MediaStoreStub.addFile(app, fixture("screenshot.png"), "Pictures/", "new.png")
            HostApplication.awaitWork(app)
        }
        assertEquals(listOf("new.png"), names())
        // Every queued change was consumed once its URI was inserted.
        assertEquals(0, app.container.repository.pendingMediaChangeCount())
    }

    @Test
    fun classifierAndExclusionRules() {
        // Extensions match regardless of case.
        assertEquals(MediaKind.IMAGE, FileTypeClassifier.classify("a.JPG", ""))
        // With no extension, the MIME type decides.
        assertEquals(MediaKind.VIDEO, FileTypeClassifier.classify("clip", "video/mp4"))
        assertEquals(MediaKind.PDF, FileTypeClassifier.classify("bill.pdf", ""))
        // A known extension wins over a generic MIME type.
        assertEquals(MediaKind.EXCEL, FileTypeClassifier.classify("sheet.xlsx", "application/octet-stream"))
        assertFalse(FileTypeClassifier.isSupported(FileTypeClassifier.classify("notes.bin", "")))

        assertTrue(ScanExclusionPolicy.shouldExclude("DCIM/.thumbnails/", "a.jpg"))
        assertTrue(ScanExclusionPolicy.shouldExclude("Android/media/app/", "a.jpg"))
        assertTrue(ScanExclusionPolicy.shouldExclude("DCIM/Camera/", ".trashed-a.jpg"))
        // With an empty relative path, the full path is checked, and a dot folder in it excludes
        // the file.
        assertTrue(ScanExclusionPolicy.shouldExclude("", "a.jpg", "/storage/emulated/0/Download/.cache/a.jpg"))
        assertFalse(ScanExclusionPolicy.shouldExclude("DCIM/Camera/", "a.jpg", "/storage/emulated/0/DCIM/Camera/a.jpg"))

        // A small first value with zero dimensions is ignored.
        assertTrue(SmallImageImportPolicy.shouldIgnore(500, 0, 0))
        assertTrue(SmallImageImportPolicy.shouldIgnore(50_000, 16, 800))
        // All zeros are not ignored, so rows with unknown values are imported.
        assertFalse(SmallImageImportPolicy.shouldIgnore(0, 0, 0))
        // The same first value as the line above, with 800 and 600 instead of 16 and 800, is kept.
        assertFalse(SmallImageImportPolicy.shouldIgnore(50_000, 800, 600))
    }
}
