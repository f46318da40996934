/*
 * Checks the journals screen on a day with one picture: saving a day type, forcing a material
 * type, and top-bar navigation with a live language switch. Before each test, startup work is
 * awaited and a picture row is inserted. The test then waits for its name to appear, so every
 * check starts from a rendered day.
 */
package com.prinefen.ezledger.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.prinefen.ezledger.MainActivity
import com.prinefen.ezledger.app
import com.prinefen.ezledger.awaitText
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.export.JournalPdfExporter
import com.prinefen.ezledger.mediaRow
import com.prinefen.ezledger.ui.screens.journals.changeJournalTypeAndReport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.HostApplication

@RunWith(RobolectricTestRunner::class)
class JournalsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val repository = app.container.repository
    private var mediaId = 0L
    /**
     * Rounds the default takenAt of mediaRow down to a whole day in ms. 1_772_000_000_000 %
     * 86_400_000 = 22_400_000, so day = 1_771_977_600_000, the day the picture falls on.
     */
    private val day = 1_772_000_000_000L - 1_772_000_000_000L % 86_400_000

    @Before
    fun oneDayWithOnePicture() = runBlocking {
        HostApplication.awaitWork(app)
        mediaId = app.container.database.mediaDao().insert(mediaRow("lunch.jpg"))
        compose.awaitText("lunch.jpg")
    }

    @Test
    fun changingTheDayTypeSavesAndShowsIt() = runBlocking {
        compose.onNodeWithText("Business").performClick()
        // The header is dayLabel(day) with the chosen type after a middle dot.
        compose.awaitText(JournalPdfExporter.dayLabel(day) + " · Business")
        // A change made against a type that is no longer stored is refused and shows nothing new.
        val shown = mutableStateOf("BUSINESS")
        // The stored type is BUSINESS after the click, so a change that names TRAVEL and PERSONAL
        // is refused. Both the shown value and the stored row stay BUSINESS.
        changeJournalTypeAndReport(mutableStateOf(false), repository, day, "TRAVEL", "PERSONAL", app, shown)
        assertEquals("BUSINESS", shown.value)
        assertEquals("BUSINESS", app.container.database.ledgerDao().journalType(day))
    }

    @Test
    fun forcingAMaterialTypeIsWhatResolveThenReturns() = runBlocking {
        // Before any user choice, an imported camera picture resolves to PHOTO.
        assertEquals(MaterialType.PHOTO, repository.resolveMaterialType(mediaId))
        compose.onNodeWithText("lunch.jpg").performClick()
        compose.awaitText("Material type")
        compose.onNodeWithText("Invoice").performClick()
        compose.onNodeWithText("Save").performClick()
        // Waiting for the dialog to close makes sure Save has finished before the repository is
        // read again.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Material type")).fetchSemanticsNodes().isEmpty() }
        assertEquals(MaterialType.INVOICE, repository.resolveMaterialType(mediaId))
    }

    @Test
    fun topBarLeadsToEachDestinationAndTheLanguageFollowsAtOnce() {
        compose.onNodeWithText("Integrations").performClick()
        compose.awaitText("Not signed in")
        // Back returns to the journals screen so the next top-bar item can be clicked.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Tutorial").performClick()
        compose.awaitText("4. Export a day to PDF to share it or send it by e-mail.")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("Language").performClick()
        // The English content description exists first. After the click, the back control and
        // title switch to Chinese without restarting the activity.
        compose.onNodeWithContentDescription("Back").assertExists()
        compose.onNodeWithText("简体中文").performClick()
        compose.onNodeWithContentDescription("返回").performClick()
        compose.awaitText("日志")
    }
}
