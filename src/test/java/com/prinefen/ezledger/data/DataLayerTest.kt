/*
 * Runs the duplicate, task and queue DAOs against the app's real Room database. Each test inserts
 * media rows first, because the duplicate and task queries read them. It then checks ids or states
 * in the order the queries return them. The tests cover pending selection, grouping and its
 * normalisation, the protected-image count, task claiming with leases, and how TaskWriteFence and
 * fenceOwnsClaim refuse stale claims.
 */
package com.prinefen.ezledger.data

import com.prinefen.ezledger.app
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState.DISCARDED
import com.prinefen.ezledger.core.model.DuplicateState.KEEP
import com.prinefen.ezledger.core.model.DuplicateState.NOT_CHECKED
import com.prinefen.ezledger.core.model.DuplicateState.PREFERRED
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.WorkerRunAccounting
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.FileDuplicateEntity
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaChangeQueueEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.mediaRow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val db = app.container.database
    private val dao = db.fileDuplicateDao()

    /**
     * Builds a duplicate row positionally: the media id, kind, a fixed 10, the quick and content
     * hashes, the group key, NOT_CHECKED and an update time of 1. Both hashes and the key default
     * to empty.
     */
    private fun dup(id: Long, quick: String, content: String = "", kind: MediaKind = MediaKind.IMAGE, key: String = "") =
        FileDuplicateEntity(id, kind, 10, quick, content, key, NOT_CHECKED, 1)

    @Test
    fun fileDuplicateQueriesOnTheRealSchema() = runBlocking {
        val media = db.mediaDao()
        val image = media.insert(mediaRow("image.jpg", discoveredAt = 1))
        val pdfLate = media.insert(mediaRow("late.pdf", MediaKind.PDF, discoveredAt = 9))
        val pdfEarly = media.insert(mediaRow("early.pdf", MediaKind.PDF, discoveredAt = 5))
        // This image is the oldest discovery, but it has no ImageAnalysisEntity row, so pending()
        // leaves it out.
        val unanalysed = media.insert(mediaRow("raw.jpg", discoveredAt = 0))
        // An image that is not imported is excluded even after analysis.
        media.insert(mediaRow("candidate.jpg", imported = false))
        db.imageAnalysisDao().insert(ImageAnalysisEntity(mediaId = image, updatedAt = 1))
        // Pending: non-images first, oldest discovery first; images only when imported and analysed.
        assertEquals(listOf(pdfEarly, pdfLate, image), dao.pending(10).map { it.id })
        // The count agrees with the three ids above, so it uses the same filter without the limit.
        assertEquals(3, dao.pendingCount())
        // A limit of 1 returns the head of the same order.
        assertEquals(listOf(pdfEarly), dao.pending(1).map { it.id })

        dao.upsert(dup(pdfEarly, "q", "c", MediaKind.PDF))
        dao.upsert(dup(pdfLate, "q", "c", MediaKind.PDF))
        dao.upsert(dup(image, ""))
        // Once both PDFs have rows with hashes, they drop out of pending. The image, whose row has
        // no quick hash, is still listed.
        assertEquals(listOf(image), dao.pending(10).map { it.id })
        // pdfLate comes first although it was discovered later. It was inserted first and has the
        // lower id.
        assertEquals(listOf(pdfLate, pdfEarly), dao.sameQuick(MediaKind.PDF, "q").map { it.mediaId })
        assertEquals(listOf(pdfLate, pdfEarly), dao.sameContent(MediaKind.PDF, "q", "c").map { it.mediaId })
        // sameContent needs the quick and content hashes to match together, so a different content
        // hash finds nothing.
        assertTrue(dao.sameContent(MediaKind.PDF, "q", "other").isEmpty())

        // Grouping: the preferred member becomes PREFERRED (a KEEP stays KEEP), the others DISCARDED.
        dao.groupExactContent(MediaKind.PDF, "q", "c", "g", pdfLate, 2)
        assertEquals(listOf(PREFERRED, DISCARDED), dao.groupMembers("g").map { it.duplicateState })
        assertEquals(listOf("g"), dao.duplicateGroupKeys())
        dao.updateState(pdfLate, KEEP, 3)
        // Grouping again does not turn the KEEP member back into PREFERRED.
        dao.groupExactContent(MediaKind.PDF, "q", "c", "g", pdfLate, 4)
        assertEquals(KEEP, dao.get(pdfLate)!!.duplicateState)
        // Normalising onto pdfEarly makes it PREFERRED and turns pdfLate DISCARDED, even though
        // pdfLate was KEEP.
        dao.normalizeGroup("g", pdfEarly, PREFERRED, 5)
        assertEquals(listOf(DISCARDED, PREFERRED), dao.groupMembers("g").map { it.duplicateState })
        // The unknown id 999 is ignored, not failed on.
        assertEquals(setOf(pdfEarly, pdfLate), dao.getByMediaIds(listOf(pdfEarly, pdfLate, 999)).map { it.mediaId }.toSet())
        dao.delete(pdfLate)
        assertNull(dao.get(pdfLate))
        // With one member left, "g" no longer counts as a duplicate group.
        assertTrue(dao.duplicateGroupKeys().isEmpty())

        // Ungrouped imported images that share both hashes with another live image.
        val twin = media.insert(mediaRow("twin.jpg"))
        dao.upsert(dup(twin, "q", "c".repeat(64)))
        dao.upsert(dup(image, "q", "c".repeat(64)))
        dao.upsert(dup(unanalysed, "q", "d".repeat(64)))
        // image and twin share both hashes. unanalysed has a different content hash. The PDFs with
        // "q" are another kind. So only the two images are returned, in id order.
        assertEquals(listOf(image, twin), dao.unresolvedExactImages(10).map { it.mediaId })
    }

    @Test
    fun protectedExactImages() = runBlocking {
        val media = db.mediaDao()
        // Six imported images. Each one below gets a different kind of protection, or none.
        val ids = (1..6).map { media.insert(mediaRow("p$it.jpg")) }
        val plain = ids[0]
        val autoWatermark = ids[3]
        val receipt = ids[1]
        val userWatermark = ids[2]
        val typed = ids[4]
        val kept = ids[5]
        db.ledgerDao().saveReceipt(ReceiptEntity(sourceMediaId = receipt, vendor = "", amountFen = null, category = null, occurredAt = 0))
        db.watermarkEvidenceDao().upsert(WatermarkEvidenceEntity(userWatermark, "USER", "", 1f, "", 0))
        db.watermarkEvidenceDao().upsert(WatermarkEvidenceEntity(autoWatermark, "AUTO", "", 1f, "", 0))
        db.documentAnalysisDao().upsert(DocumentAnalysisEntity(mediaId = typed, documentType = DocumentType.INVOICE, updatedAt = 0))
        dao.upsert(dup(kept, "q").copy(duplicateState = KEEP))
        // Neither a plain image nor one with only AUTO watermark evidence is protected.
        assertEquals(0, dao.countProtectedExactImages(listOf(plain, autoWatermark)))
        // Four of the six are protected: the receipt source, the USER watermark, the typed
        // document and the KEEP row.
        assertEquals(4, dao.countProtectedExactImages(ids))
        val pdf = media.insert(mediaRow("doc.pdf", MediaKind.PDF))
        // The PDF counts as protected on its kind alone, while the plain image still does not.
        assertEquals(1, dao.countProtectedExactImages(listOf(plain, pdf)))
    }

    @Test
    fun taskLeasesAndTheWriteFence() = runBlocking {
        val tasks = db.processingTaskDao()
        val low = tasks.insert(ProcessingTaskEntity(type = TaskType.OCR, entityId = 1, priority = 10))
        val high = tasks.insert(ProcessingTaskEntity(type = TaskType.OCR, entityId = 2, priority = 50))
        // A second task with the same type and entity is not inserted, and the insert returns -1.
        assertEquals(-1L, tasks.insert(ProcessingTaskEntity(type = TaskType.OCR, entityId = 2, priority = 50)))
        tasks.insert(ProcessingTaskEntity(type = TaskType.OCR, entityId = 3, priority = 50, availableAt = Long.MAX_VALUE))
        // The task whose availableAt is Long.MAX_VALUE is never ready, so two of the three are
        // counted.
        assertEquals(2, tasks.readyCount(TaskType.OCR))

        // claim(type, limit, lease ms) takes the highest priority first, so a limit of 1 gets the
        // priority-50 task.
        val first = tasks.claim(TaskType.OCR, 1, 60_000).single()
        assertEquals(high, first.id)
        assertEquals(listOf(low), tasks.claim(TaskType.OCR, 5, 60_000).map { it.id })
        // Nothing is left to claim: both ready tasks are leased, and the third is not yet
        // available.
        assertTrue(tasks.claim(TaskType.OCR, 5, 60_000).isEmpty())
        // The active count includes both claimed tasks and the not-yet-available one, which gives
        // 3.
        assertEquals(3, tasks.activeCount(TaskType.OCR))
        // Only the priority-50 claim is running with a live lease at the current time, so the
        // count at or above 50 is 1.
        assertEquals(1, tasks.liveRunningCountAtOrAbove(TaskType.OCR, 50, System.currentTimeMillis()))

        // A lease that ran out is claimed again under a new token; the old claim then fails the fence.
        tasks.insert(ProcessingTaskEntity(type = TaskType.CLASSIFY, entityId = 9, priority = 1))
        // A lease of -1 ms has already expired, so the next claim takes the same row again with a
        // new token.
        val lapsed = tasks.claim(TaskType.CLASSIFY, 1, -1).single()
        val again = tasks.claim(TaskType.CLASSIFY, 1, 60_000).single()
        assertEquals(lapsed.id, again.id)
        assertNotEquals(lapsed.leaseToken, again.leaseToken)
        var ran = false
        // The fence checks that the task still holds its token. The old token fails, so the block
        // never runs and run returns false.
        assertFalse(TaskWriteFence.run(db, lapsed) { ran = true })
        assertFalse(ran)

        // A block that throws leaves the task claimed; a finished task counts as committed.
        val accounting = WorkerRunAccounting()
        // WorkerRunAccounting is passed as coroutine context, so fenced runs inside this block
        // report to it.
        withContext(accounting) {
            // A block that throws makes run return false. It does not commit the task, which stays
            // RUNNING.
            assertFalse(TaskWriteFence.run(db, first) { error("boom") })
            assertEquals("RUNNING", tasks.stateOf(first.id))
            assertTrue(TaskWriteFence.run(db, first) { tasks.finish(first.id, 0) })
        }
        // Only the successful fenced run was counted. The throwing one added nothing.
        assertEquals(1, accounting.rowsProcessed)
        assertEquals("DONE", tasks.stateOf(first.id))

        val queue = db.mediaChangeQueueDao()
        queue.insert(listOf(MediaChangeQueueEntity(uri = "content://media/external/file/1")))
        val row = queue.claim(1, 60_000).single()
        // fenceOwnsClaim is keyed by a table name. "media_change" checks the queue row's live
        // lease token.
        assertTrue(dao.fenceOwnsClaim("media_change", row.id, row.leaseToken, System.currentTimeMillis()))
        // A table name the fence does not know always answers false.
        assertFalse(dao.fenceOwnsClaim("unknown", row.id, row.leaseToken, System.currentTimeMillis()))
    }
}
