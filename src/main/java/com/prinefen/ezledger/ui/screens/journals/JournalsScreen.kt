/*
 * Lists the repository's journal days as cards. From a card the user can change the day's journal
 * type, tap a media item to choose its material type, or export the day as a PDF. JournalsScreen
 * owns the shared state: pendingTypeMedia opens the material dialog, while pendingExport and
 * showExportOptions drive ExportDialogs. ExportDialogs first offers e-mail or share and then, for
 * e-mail, asks for a recipient. share hands the file to other apps through a FileProvider content
 * URI.
 */
package com.prinefen.ezledger.ui.screens.journals

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.MediumTopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.JournalDay
import com.prinefen.ezledger.export.JournalPdfExporter
import java.io.File
import kotlinx.coroutines.launch

/** The day journals: each day's type, its media with their material types, and its export. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JournalsScreen(repository: EzLedgerRepository, authSession: State<AppAuthSession>, onNavigate: (String) -> Unit) {
    // remember keyed on repository keeps one flow across recompositions. Until its first value
    // arrives the list is empty, so the empty message can show briefly.
    val days by remember(repository) { repository.journalDays() }.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Both types start at OTHER, and Save writes only when the chosen chip differs from
    // currentMaterialType.
    val currentMaterialType = remember { mutableStateOf(MaterialType.OTHER) }
    val selectedMaterialType = remember { mutableStateOf(MaterialType.OTHER) }
    // A non-null media item opens the material dialog below, and setting it back to null closes
    // it.
    val pendingTypeMedia = remember { mutableStateOf<MediaFileEntity?>(null) }
    // Holds the exported file, or null when the export failed; ExportDialogs shows the failure
    // text when it is null.
    val pendingExport = remember { mutableStateOf<File?>(null) }
    val showExportOptions = remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            MediumTopAppBar(
                title = { Text(I18n.t("nav.journals"), maxLines = 1) },
                actions = {
                    listOf("language", "integrations", "tutorial").forEach { route ->
                        TextButton(onClick = { onNavigate(route) }) { Text(I18n.t("nav.$route")) }
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.padding(padding).padding(horizontal = 12.dp)) {
            if (days.isEmpty()) item { Text(I18n.t("journal.empty"), Modifier.padding(vertical = 16.dp)) }
            // Keys are dayUtcMs, so each day must appear once, because LazyColumn throws on a
            // repeated key.
            items(days, key = { it.dayUtcMs }) { day ->
                DayCard(day, repository, context, onPickMaterialType = { item ->
                    scope.launch {
                        // The call is launched in the screen's scope rather than the card's, so
                        // scrolling the card out of view does not cancel it.
                        resolveAndSelectMaterialType(item, repository, currentMaterialType, selectedMaterialType, pendingTypeMedia)
                    }
                }, onExport = {
                    scope.launch {
                        // runCatching turns any failure of export into null, which exportFileReady
                        // then receives in place of a file.
                        val file = runCatching { JournalPdfExporter.export(context, repository, day) }.getOrNull()
                        exportFileReady(file, pendingExport, showExportOptions)
                    }
                })
            }
        }
    }
    // Dismissing clears the pending media without saving, so only Save can write a type.
    pendingTypeMedia.value?.let { media ->
        AlertDialog(
            onDismissRequest = { pendingTypeMedia.value = null },
            title = { Text(I18n.t("material.title")) },
            text = {
                FlowRow {
                    MaterialType.entries.forEach { type ->
                        FilterChip(
                            selected = selectedMaterialType.value == type,
                            onClick = { selectedMaterialType.value = type },
                            label = { Text(I18n.t("material.${type.name}")) },
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The repository write is skipped when the chosen type is the one already
                        // recorded as current.
                        if (selectedMaterialType.value != currentMaterialType.value) {
                            forceMediaType(repository, media, selectedMaterialType.value)
                        }
                        // The dialog closes only after forceMediaType has returned in the same
                        // coroutine.
                        pendingTypeMedia.value = null
                    }
                }) { Text(I18n.t("common.save")) }
            },
        )
    }
    // ExportDialogs stays in composition only while this flag is true, so its remembered
    // recipient, error and sending states reset each time the options reopen.
    if (showExportOptions.value) ExportDialogs(pendingExport, showExportOptions, authSession)
}

/**
 * One card per day, with its own coroutine scope for journal type changes.
 */
@Composable
private fun DayCard(
    day: JournalDay,
    repository: EzLedgerRepository,
    context: Context,
    onPickMaterialType: (MediaFileEntity) -> Unit,
    onExport: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The local copy is keyed on dayUtcMs and journalType, so a new stored type replaces any local
    // choice; changeJournalTypeAndReport receives this state so it can set it.
    val activeJournalType = remember(day.dayUtcMs, day.journalType) { mutableStateOf(day.journalType) }
    // Chips are disabled while this is true, and only changeJournalTypeAndReport is given this
    // state.
    val saving = remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(Modifier.padding(12.dp)) {
            // The heading uses the exporter's UTC label, so it matches the exported file name.
            Text(JournalPdfExporter.dayLabel(day.dayUtcMs) + " · " + I18n.t("journal.type.${activeJournalType.value}"))
            Text(I18n.t("journal.type"))
            FlowRow {
                EzLedgerRepository.JOURNAL_TYPES.forEach { type ->
                    FilterChip(
                        selected = activeJournalType.value == type,
                        enabled = !saving.value,
                        onClick = {
                            scope.launch {
                                // Passes the type shown at tap time as the old value and the
                                // tapped chip as the new one.
                                changeJournalTypeAndReport(saving, repository, day.dayUtcMs, activeJournalType.value, type, context, activeJournalType)
                            }
                        },
                        label = { Text(I18n.t("journal.type.$type")) },
                    )
                }
            }
            day.items.forEach { item ->
                Text(item.displayName, Modifier.fillMaxWidth().clickable { onPickMaterialType(item) }.padding(vertical = 6.dp))
            }
            TextButton(onClick = onExport) { Text(I18n.t("export.pdf")) }
        }
    }
}

/** The export options (share, or e-mail), and the e-mail dialog that sends the file. */
@Composable
private fun ExportDialogs(pendingExport: MutableState<File?>, showExportOptions: MutableState<Boolean>, authSession: State<AppAuthSession>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // file is read once per composition; when it is null, only the Close button is offered.
    val file = pendingExport.value
    val showEmailAddressDialog = remember { mutableStateOf(false) }
    val emailSending = remember { mutableStateOf(false) }
    val emailSendError = remember { mutableStateOf("") }
    val recipient = remember { mutableStateOf("") }
    // The export runs in two steps: the options dialog, then the address dialog after E-mail is
    // tapped. The early return keeps only one of them on screen.
    if (!showEmailAddressDialog.value) {
        AlertDialog(
            onDismissRequest = { showExportOptions.value = false },
            title = { Text(I18n.t("export.options")) },
            text = { Text(file?.name ?: I18n.t("export.failed")) },
            confirmButton = {
                if (file != null) {
                    TextButton(onClick = { showEmailAddressDialog.value = true }) { Text(I18n.t("export.email")) }
                    TextButton(onClick = { share(context, file) }) { Text(I18n.t("export.share")) }
                }
            },
            dismissButton = { TextButton(onClick = { showExportOptions.value = false }) { Text(I18n.t("common.close")) } },
        )
        return
    }
    AlertDialog(
        onDismissRequest = { showEmailAddressDialog.value = false },
        title = { Text(I18n.t("export.email")) },
        text = {
            Column {
                OutlinedTextField(
                    value = recipient.value,
                    onValueChange = { recipient.value = it },
                    label = { Text(I18n.t("export.recipient")) },
                    singleLine = true,
                )
                if (emailSendError.value.isNotEmpty()) Text(emailSendError.value)
            }
        },
        confirmButton = {
            TextButton(enabled = !emailSending.value && file != null, onClick = {
                emailSending.value = true
                emailSendError.value = ""
                scope.launch {
                    // file is non-null here because the button is enabled only when it is.
                    sendExportByEmail(context, authSession, recipient.value, file!!, emailSending, showEmailAddressDialog, emailSendError)
                    // If the address dialog is closed once sending returns, the whole export flow
                    // closes; otherwise the address dialog stays open for another try.
                    if (!showEmailAddressDialog.value) showExportOptions.value = false
                }
            }) { Text(I18n.t("export.send")) }
        },
        dismissButton = { TextButton(onClick = { showEmailAddressDialog.value = false }) { Text(I18n.t("common.close")) } },
    )
}

private fun share(context: Context, file: File) {
    // The authority must match a FileProvider declared for the app whose paths cover the exports
    // folder; otherwise getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
    // The read grant lets the receiving app open the content URI without any storage permission.
    val send = Intent(Intent.ACTION_SEND)
        .setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the context is not an Activity.
    context.startActivity(Intent.createChooser(send, I18n.t("export.share")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
