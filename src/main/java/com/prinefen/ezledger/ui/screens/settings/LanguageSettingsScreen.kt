/*
 * Lists every entry of I18n.languages as a row with a radio button. Tapping the row or its button
 * calls I18n.setLanguage with that code and the current context. The button is marked for the code
 * equal to I18n.language at the time the row composes. The back icon calls onBack, which the nav
 * graph maps to popping the back stack.
 */
package com.prinefen.ezledger.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prinefen.ezledger.core.i18n.I18n

/** Chooses the UI language; the choice is kept and every screen follows it at once. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguageSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(I18n.t("nav.language")) },
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsLanguageSettingsScreenKt.backIcon) },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // Each entry destructures into a language code and its display name.
            I18n.languages.forEach { (code, name) ->
                Row(
                    Modifier.fillMaxWidth().clickable { I18n.setLanguage(context, code) }.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The button repeats the row's click, so either target switches the language.
                    RadioButton(selected = I18n.language == code, onClick = { I18n.setLanguage(context, code) })
                    Text(name)
                }
            }
        }
    }
}
