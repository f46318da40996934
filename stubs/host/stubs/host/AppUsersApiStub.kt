// Stand-in for the vendor's "app-users" HTTP API that e-mails a PDF for a signed-in user: a local JDK HttpServer
// that checks the bearer token and, instead of sending mail, writes each message as an .eml file into `outbox`.
package stubs.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class AppUsersApiStub(val outbox: File, private val token: String) : Closeable {
    private var server: HttpServer? = null
    private val sent = AtomicInteger()

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "call start() first" }.address.port}/app-users"

    fun start(): AppUsersApiStub {
        outbox.mkdirs()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/app-users/") { exchange -> respond(exchange, answer(exchange)) }
            start()
        }
        return this
    }

    override fun close() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange): Pair<Int, JSONObject> {
        if (exchange.requestURI.path != "/app-users/email-pdf") return 404 to message("Not found")
        if (exchange.requestMethod != "POST") return 405 to message("Method not allowed")
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return 401 to message("Sign-in expired, please sign in again")
        }
        val body = try {
            JSONObject(exchange.requestBody.readBytes().decodeToString())
        } catch (e: Exception) {
            return 400 to message("Request body is not JSON")
        }
        val to = body.optString("to").trim()
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(to)) return 400 to message("Invalid recipient address: $to")
        val pdf = try {
            Base64.getDecoder().decode(body.optString("pdf_base64").filterNot { it.isWhitespace() })
        } catch (e: IllegalArgumentException) {
            return 400 to message("pdf_base64 is not valid base64")
        }
        if (pdf.isEmpty()) return 400 to message("Missing PDF")
        val filename = body.optString("filename").replace(Regex("[\"\\\\\\r\\n]"), "_").ifBlank { "document.pdf" }
        writeEml(to, filename, pdf)
        return 200 to message("Sent to $to").put("ok", true)
    }

    private fun writeEml(to: String, filename: String, pdf: ByteArray) {
        val boundary = "=_pdf_" + System.nanoTime()
        val name = encoded(filename)
        val eml = listOf(
            "From: App Users <no-reply@app-users.invalid>",
            "To: $to",
            "Subject: Your PDF: " + name,
            "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()),
            "MIME-Version: 1.0",
            "Content-Type: multipart/mixed; boundary=\"$boundary\"",
            "",
            "--$boundary",
            "Content-Type: text/plain; charset=utf-8",
            "",
            "Please find $filename attached.",
            "",
            "--$boundary",
            "Content-Type: application/pdf; name=\"$name\"",
            "Content-Disposition: attachment; filename=\"$name\"",
            "Content-Transfer-Encoding: base64",
            "",
            Base64.getMimeEncoder().encodeToString(pdf),
            "--$boundary--",
            "",
        ).joinToString("\r\n")
        File(outbox, "${System.currentTimeMillis()}-${sent.incrementAndGet()}.eml").writeText(eml)
    }

    /** RFC 2047 encoded-word for non-ASCII header text. */
    private fun encoded(text: String) =
        if (text.all { it.code < 128 }) text else "=?UTF-8?B?" + Base64.getEncoder().encodeToString(text.toByteArray()) + "?="

    private fun message(text: String) = JSONObject().put("message", text)

    private fun respond(exchange: HttpExchange, answer: Pair<Int, JSONObject>) {
        val bytes = answer.second.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(answer.first, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
