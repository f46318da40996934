/*
 * Runs the file duplicate check in two ways. In the first test, PDFs added through the MediaStore
 * stub run through the startup pipeline. In the second, the worker runs directly on image rows.
 * The tests check that equal files form one group with one PREFERRED member, that screenshot
 * copies win, that receipt-protected images stay ungrouped, and that unreadable files stay
 * pending.
 */
package com.prinefen.ezledger.work

import androidx.work.testing.TestListenableWorkerBuilder
import com.prinefen.ezledger.app
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.fileMediaRow
import com.prinefen.ezledger.mediaRow
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.HostApplication
import stubs.host.MediaStoreStub

@RunWith(RobolectricTestRunner::class)
class DuplicateCheckTest {
    private val db = app.container.database
    private val dao = db.fileDuplicateDao()

    @Before
    fun startupWorkDone() = HostApplication.awaitWork(app)

    /**
     * Copies a fixture under a new name and path, then adds an image analysis row so the duplicate
     * check will pick the image up.
     */
    private suspend fun image(fixtureName: String, name: String, relativePath: String): Long =
        db.mediaDao().insert(fileMediaRow(fixtureName, name, relativePath)).also {
            db.imageAnalysisDao().insert(ImageAnalysisEntity(mediaId = it, updatedAt = 0))
        }

    @Test
    fun equalFilesAreGroupedWithOnePreferredMember() = runBlocking {
        // a.pdf and b.pdf have identical bytes. c.pdf starts the same but differs. After each add,
        // the test waits for the pipeline, so each file is scanned and checked in turn.
        listOf("a.pdf" to "%PDF-1.4 same", "b.pdf" to "%PDF-1.4 same", "c.pdf" to "%PDF-1.4 other").forEach { (name, text) ->
            val source = File(app.cacheDir, name).apply { writeText(text) }
            MediaStoreStub.addFile(app, source, "Download/")
            HostApplication.awaitWork(app)
        }
        val ids = db.mediaDao().observeActive().first().associate { it.displayName to it.id }
        // The test reads the group key from a.pdf, then reads back the members of that group.
        val group = dao.get(ids.getValue("a.pdf"))!!.duplicateGroupKey
        assertEquals(
            listOf(ids["a.pdf"] to DuplicateState.PREFERRED, ids["b.pdf"] to DuplicateState.DISCARDED),
            dao.groupMembers(group).map { it.mediaId to it.duplicateState },
        )
        // c.pdf shares no content with the others, so it stays outside any group.
        assertEquals("", dao.get(ids.getValue("c.pdf"))!!.duplicateGroupKey)
    }

    @Test
    fun screenshotCopyIsPreferredAndProtectedImagesAreLeftAlone() = runBlocking {
        val camera = image("screenshot.png", "camera.png", "DCIM/Camera/")
        // Same bytes as camera.png but under Pictures/Screenshots/, and this copy is the one
        // preferred.
        val screenshot = image("screenshot.png", "shot.png", "Pictures/Screenshots/")
        val receipt = image("receipt.png", "receipt.png", "DCIM/Camera/")
        val receiptCopy = image("receipt.png", "receipt-copy.png", "Download/")
        // A receipt on the original makes the pair protected, so neither copy is grouped.
        db.ledgerDao().saveReceipt(ReceiptEntity(sourceMediaId = receipt, vendor = "", amountFen = 1, category = null, occurredAt = 0))
        val unreadable = db.mediaDao().insert(mediaRow("gone.png"))
        db.imageAnalysisDao().insert(ImageAnalysisEntity(mediaId = unreadable, updatedAt = 0))
        // Calls doWork directly, so the result is known without waiting on WorkManager.
        TestListenableWorkerBuilder<FileDuplicateCheckWorker>(app).build().doWork()
        assertEquals(DuplicateState.PREFERRED, dao.get(screenshot)!!.duplicateState)
        assertEquals(DuplicateState.DISCARDED, dao.get(camera)!!.duplicateState)
        assertEquals(listOf("", ""), listOf(receipt, receiptCopy).map { dao.get(it)!!.duplicateGroupKey })
        // A file that cannot be read now is left for a later run.
        assertNull(dao.get(unreadable))
        // The unreadable image is the one row still pending.
        assertEquals(1, dao.pendingCount())
    }
}
