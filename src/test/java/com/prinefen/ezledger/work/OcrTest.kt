/*
 * Tests OCR, from a picture added through the MediaStore stub to a stored receipt, plus worker
 * runs on single prepared pictures. The recognize helper builds the state classification leaves
 * behind, then runs OcrWorker once and returns the media id. That state is a media row pointing at
 * a copied fixture, image and document analysis rows, optional watermark evidence, and an OCR
 * task. The tests check totals and vendor, conflict review reasons, and when watermark evidence is
 * kept, dropped or created.
 */
package com.prinefen.ezledger.work

import androidx.work.testing.TestListenableWorkerBuilder
import com.prinefen.ezledger.app
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.fileMediaRow
import com.prinefen.ezledger.fixture
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.HostApplication
import stubs.host.MediaStoreStub

@RunWith(RobolectricTestRunner::class)
class OcrTest {
    private val db = app.container.database

    @Before
    fun startupWorkDone() = HostApplication.awaitWork(app)

    /** Runs OcrWorker on one picture that classification handed on, with an optional watermark evidence row. */
    private suspend fun recognize(fixtureName: String, evidenceSource: String? = null): Long {
        // The name includes the evidence source, or "null" when there is none. This keeps the two
        // screenshot runs from writing to the same copied file.
        val id = db.mediaDao().insert(fileMediaRow(fixtureName, name = "$evidenceSource-$fixtureName"))
        db.imageAnalysisDao().insert(ImageAnalysisEntity(mediaId = id, updatedAt = 0))
        db.documentAnalysisDao().insert(DocumentAnalysisEntity(mediaId = id, updatedAt = 0))
        evidenceSource?.let { db.watermarkEvidenceDao().upsert(WatermarkEvidenceEntity(id, it, "", 1f, "", 0)) }
        // The worker only processes pictures that have a claimable OCR task, so this row is what
        // makes it act on the id.
        db.processingTaskDao().insert(ProcessingTaskEntity(type = TaskType.OCR, entityId = id, priority = 50))
        TestListenableWorkerBuilder<OcrWorker>(app).build().doWork()
        return id
    }

    @Test
    fun receiptPictureIsClassifiedRecognizedAndStoredWithItsTotal() = runBlocking {
        MediaStoreStub.addFile(app, fixture("receipt.png"), "DCIM/Camera/")
        // Waiting lets scan, classification and OCR all run before anything is read.
        HostApplication.awaitWork(app)
        val media = db.mediaDao().observeActive().first().single()
        val analysis = db.documentAnalysisDao().byMediaAsset(media.id)!!
        assertEquals(DocumentType.RECEIPT, analysis.documentType)
        // The total 12.50 is stored as 1250 fen.
        assertEquals(1250L, analysis.amountFen)
        assertEquals("COFFEE HOUSE", analysis.vendor)
        assertEquals(OcrState.DONE, db.mediaDao().mediaById(media.id)!!.ocrState)
        // OCR also writes a ledger receipt for the picture with the same total.
        assertEquals(1250L, db.ledgerDao().receiptsFor(listOf(media.id)).single().amountFen)
    }

    @Test
    fun conflictingTotalsAreFlaggedForReview() = runBlocking {
        val id = recognize("conflict.png")
        // Disagreeing total candidates put a review reason on the analysis, and no watermark
        // evidence is created.
        assertTrue(db.documentAnalysisDao().byMediaAsset(id)!!.reviewReason.contains("合计金额候选不一致"))
        assertNull(db.watermarkEvidenceDao().get(id))
    }

    @Test
    fun watermarkGate() = runBlocking {
        // A watermark camera's brand beside a stamp anchor confirms the overlay from its text.
        val stamped = recognize("watermark.png")
        // With no evidence given beforehand, the worker writes evidence from the recognised text
        // and marks the image as likely having a timestamp watermark.
        assertEquals("BRANDED_OVERLAY_FALLBACK", db.watermarkEvidenceDao().get(stamped)!!.reason)
        assertTrue(db.imageAnalysisDao().get(stamped)!!.timestampWatermarkLikely)
        // A screenshot of this app drops evidence that no user confirmed, and keeps a user's.
        assertNull(db.watermarkEvidenceDao().get(recognize("screenshot.png", evidenceSource = "AUTO")))
        // USER evidence on the same kind of picture survives.
        assertEquals("USER", db.watermarkEvidenceDao().get(recognize("screenshot.png", evidenceSource = "USER"))!!.source)
    }
}
