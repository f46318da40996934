/*
 * Shows a title and four numbered steps, each read from an I18n key tutorial.step1 to
 * tutorial.step4. A fifth step needs both a new key and a wider range than 1..4.
 */
package com.prinefen.ezledger.ui.screens.tutorial

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinefen.ezledger.core.i18n.I18n

/** How the app finds and reads receipts. */
@Composable
fun TutorialScreen() {
    Column(Modifier.padding(16.dp)) {
        Text(I18n.t("nav.tutorial"), style = MaterialTheme.typography.headlineSmall)
        (1..4).forEach { step -> Text("$step. " + I18n.t("tutorial.step$step"), Modifier.padding(vertical = 6.dp)) }
    }
}
