/*
 * Shows the signed-in account's e-mail, or a signed-out message, and the base address of the
 * e-mail export service as EmailPdfSender.apiBase returns it.
 */
package com.prinefen.ezledger.ui.screens.integrations

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.export.EmailPdfSender

/** The signed-in account and the e-mail export service it uses. */
@Composable
fun IntegrationsScreen() {
    // The container is reached through the application object, so the app's Application class must
    // be EzLedgerApplication or this cast throws.
    val app = LocalContext.current.applicationContext as EzLedgerApplication
    val session = app.container.authSession.value
    Column(Modifier.padding(16.dp)) {
        Text(I18n.t("nav.integrations"), style = MaterialTheme.typography.headlineSmall)
        Text(I18n.t("integrations.account"), style = MaterialTheme.typography.titleMedium)
        Text(if (session.isSignedIn) session.accountEmail else I18n.t("integrations.signed_out"))
        Text(I18n.t("integrations.email_service"), style = MaterialTheme.typography.titleMedium)
        Text(EmailPdfSender.apiBase())
    }
}
