/*
 * Drives the export screen end to end on a day with two seeded receipts. Before each test, startup
 * work is awaited, the app-user API base is pointed at a local stub that writes mail into an
 * outbox directory, and the export is opened. That click leaves one PDF in filesDir/exports. The
 * tests then check the PDF text, address validation, sign-in gating, and that a sent mail carries
 * the PDF as MIME Base64.
 */
package com.prinefen.ezledger.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.prinefen.ezledger.MainActivity
import com.prinefen.ezledger.app
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.awaitText
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.mediaRow
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.AppUsersApiStub
import stubs.host.HostApplication

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val outbox = File(app.cacheDir, "outbox")
    /**
     * Started when the test class is built and closed in stopApi. Its token matches the one placed
     * in the auth session below.
     */
    private val api = AppUsersApiStub(outbox, "token").start()

    @Before
    fun dayWithTwoReceipts() = runBlocking {
        HostApplication.awaitWork(app)
        // Set before the export screen is opened, so sending uses the stub's URL.
        System.setProperty("ezledger.app_user_api_base", api.baseUrl)
        val db = app.container.database
        // Amounts are in fen: 1250 and 3000 appear in the PDF as 12.50 and 30.00.
        listOf("COFFEE HOUSE" to 1250L, "CITY TAXI" to 3000L).forEach { (vendor, fen) ->
            val id = db.mediaDao().insert(mediaRow("$vendor.jpg"))
            db.ledgerDao().saveReceipt(ReceiptEntity(sourceMediaId = id, vendor = vendor, amountFen = fen, category = null, occurredAt = 0))
        }
        compose.awaitText("Export PDF")
        compose.onNodeWithText("Export PDF").performClick()
        compose.awaitText("Export options")
    }

    @After
    fun stopApi() = api.close()

    /**
     * Opens the e-mail dialog, replaces the text of its one editable field with the recipient, and
     * presses Send.
     */
    private fun send(recipient: String) {
        compose.onNodeWithText("Send by e-mail").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(recipient)
        compose.onNodeWithText("Send").performClick()
    }

    @Test
    fun exportedDayNamesBothReceiptsAndIsMailedToAValidAddress() {
        // single() requires that the export in the @Before step wrote exactly one file.
        val pdf = File(app.filesDir, "exports").listFiles()!!.single()
        // ISO-8859-1 maps each byte to one char, so plain text inside the PDF bytes can be
        // searched for.
        val text = pdf.readText(Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF") && "COFFEE HOUSE   12.50" in text && "CITY TAXI   30.00" in text)

        app.container.authSession.value = AppAuthSession("me@example.com", "token")
        send("not-an-address")
        compose.awaitText("Invalid recipient address: not-an-address")
        // A rejected address writes nothing to the outbox.
        assertEquals(0, outbox.listFiles().orEmpty().size)
        compose.onNode(hasSetTextAction()).performTextReplacement("boss@example.com")
        compose.onNodeWithText("Send").performClick()
        // The dialog closing, leaving no editable field, marks the send as finished before the
        // outbox is read.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        val mail = outbox.listFiles()!!.single().readText()
        // The MIME encoder wraps lines at 76 chars, so the first 60 chars of the PDF's encoding
        // sit on one line and must appear unbroken in the mail.
        assertTrue("boss@example.com" in mail && Base64.getMimeEncoder().encodeToString(pdf.readBytes()).take(60) in mail)
    }

    @Test
    fun signedOutNothingIsSent() {
        // No auth session is set here, so the send is refused.
        send("boss@example.com")
        compose.awaitText("Please sign in to send e-mail.")
        assertEquals(0, outbox.listFiles().orEmpty().size)
    }
}
