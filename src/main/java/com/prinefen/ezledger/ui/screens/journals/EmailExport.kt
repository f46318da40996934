/*
 * Emails an exported file using the current auth session, then updates dialog state from the
 * result. Success closes the address dialog and toasts the recipient. Failure leaves the dialog
 * open and stores the error text.
 */
package com.prinefen.ezledger.ui.screens.journals

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.export.EmailPdfSender
import java.io.File

/** 通过邮件发送导出文件，并根据发送结果更新界面状态。 */
internal suspend fun sendExportByEmail(context: Context, authSession: State<AppAuthSession>, recipient: String, exportFile: File, emailSending: MutableState<Boolean>, showEmailAddressDialog: MutableState<Boolean>, emailSendError: MutableState<String>) {
    val result = EmailPdfSender.send(
        recipientEmail = recipient,
        file = exportFile,
        authSession = authSession.value,
    )
    if (result.isSuccess) {
        emailSending.value = false
        showEmailAddressDialog.value = false
        Toast.makeText(
            context,
            I18n.t("receipt.pdf_sent_to", "recipient" to recipient),
            Toast.LENGTH_LONG,
        ).show()
    }
    val e = result.exceptionOrNull()
    if (e != null) {
        emailSending.value = false
        // Falls back to the localized generic failure text when the exception has no message.
        emailSendError.value = e.message ?: I18n.t("receipt.email_send_failed")
    }
}
