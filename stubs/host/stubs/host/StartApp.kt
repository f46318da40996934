package stubs.host

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.prinefen.ezledger.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): boots the app under Robolectric (HostApplication puts the files of
 * ezledger.media into the emulated shared storage first), opens MainActivity, lets the scheduled
 * work run and prints what the journals screen shows; saves target/start/journals.png where
 * Robolectric's native graphics allow. The app-users API stand-in runs meanwhile on this machine,
 * and the setting ezledger.app_user_api_base points the app at it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val out = File("target/start").apply { mkdirs() }
        AppUsersApiStub(File(out, "outbox"), System.getProperty("ezledger.auth.token").orEmpty()).start().use { api ->
            System.setProperty("ezledger.app_user_api_base", api.baseUrl)
            HostApplication.awaitWork(compose.activity)
            compose.waitForIdle()
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("---- journals screen ----\n" + texts.joinToString("\n") + "\n-------------------------")
            runCatching {
                val image = compose.onRoot().captureToImage().asAndroidBitmap()
                File(out, "journals.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: target/start/journals.png")
            }.onFailure { println("no screenshot: ${it.message}") }
        }
    }
}
