/*
 * Launches MainActivity under Robolectric and checks that the Journals screen shows and that
 * starting the app left one full_scan unique work entry.
 */
package com.prinefen.ezledger

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsJournalsAndRunsTheFullScan() {
        compose.onNodeWithText("Journals").assertIsDisplayed()
        // Reads every WorkInfo held under the full_scan name. A size of one shows that startup
        // enqueued the full scan and that any repeat request under KEEP added no second entry.
        val scans = WorkManager.getInstance(compose.activity).getWorkInfosForUniqueWork("full_scan").get()
        assertEquals(1, scans.size)
    }
}
