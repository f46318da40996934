/*
 * Sends a PDF file to the app-users API's email-pdf endpoint as a base64 field in a JSON body,
 * authorized with the session's bearer token. The work runs on the IO dispatcher. Failures come
 * back as a failed Result rather than a throw, with connection and HTTP errors turned into
 * IOExceptions carrying a localized or server-supplied message.
 */
package com.prinefen.ezledger.export

import com.prinefen.ezledger.BuildConfig
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.core.i18n.I18n
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Sends an exported PDF by e-mail through the app-users API, for the signed-in account. */
object EmailPdfSender {
    /** The API's base; the setting ezledger.app_user_api_base (a system property) points it elsewhere. */
    fun apiBase(): String =
        System.getProperty("ezledger.app_user_api_base")?.takeIf { it.isNotBlank() } ?: BuildConfig.APP_USER_API_BASE

    /** Fails with the server's message, or a localized one; signed out it fails without a call. */
    suspend fun send(recipientEmail: String, file: File, authSession: AppAuthSession): Result<Unit> = withContext(Dispatchers.IO) {
        // The sign-in check comes first, so a signed-out call neither reads the file nor touches
        // the network.
        if (!authSession.isSignedIn) return@withContext Result.failure(IOException(I18n.t("auth.sign_in_required")))
        runCatching {
            val body = JSONObject()
                .put("to", recipientEmail.trim())
                .put("filename", file.name)
                .put("pdf_base64", Base64.getEncoder().encodeToString(file.readBytes()))
                .toString()
            val (code, reply) = try {
                val connection = URL("${apiBase().trimEnd('/')}/email-pdf").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Authorization", "Bearer ${authSession.accessToken}")
                connection.outputStream.use { it.write(body.toByteArray()) }
                val code = connection.responseCode
                // HttpURLConnection throws when inputStream is read for an error status, so codes
                // of 400 and up are read from errorStream; that stream may be null, which gives an
                // empty reply.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                code to stream?.bufferedReader()?.use { it.readText() }.orEmpty().also { connection.disconnect() }
            } catch (e: IOException) {
                throw IOException(I18n.t("receipt.email_send_failed"), e)
            }
            // A non-2xx reply uses the JSON message field when it is present and not blank, e.g.
            // {"message":"quota exceeded"}; otherwise, or when the reply is not JSON, the generic
            // text is used.
            if (code !in 200..299) {
                val message = runCatching { JSONObject(reply).optString("message") }.getOrNull()
                throw IOException(message?.takeIf { it.isNotBlank() } ?: I18n.t("receipt.email_send_failed"))
            }
        }
    }

    private const val TIMEOUT_MS = 30_000
}
