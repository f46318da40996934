package stubs.host

import android.content.Context
import android.os.Environment
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.scanner.FileTypeClassifier
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * Stand-in for the device that boots the app, under Robolectric: before the app's own start it
 * installs the MediaStore stand-in, copies the files named by the setting ezledger.media (comma
 * separated) into the emulated shared storage (pictures to DCIM/Camera/, other files to
 * Download/), and gives WorkManager the test executor that runs enqueued work.
 */
class HostApplication : EzLedgerApplication() {
    override fun onCreate() {
        // The emulated storage volume, so that Environment.isExternalStorageManager() can answer.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().path)
        MediaStoreStub.install()
        System.getProperty("ezledger.media").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty).forEach {
            val file = File(it)
            val picture = FileTypeClassifier.classify(file.name, "") in setOf(MediaKind.IMAGE, MediaKind.VIDEO)
            MediaStoreStub.addFile(this, file, if (picture) "DCIM/Camera/" else "Download/")
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        super.onCreate()
    }

    companion object {
        /** Lets enqueued one-time work run until none is running or waiting to start (retries in backoff aside). */
        fun awaitWork(context: Context, timeoutMs: Long = 120_000) {
            val workManager = WorkManager.getInstance(context)
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                val busy = workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED)).get()
                    .filter { it.periodicityInfo == null && (it.state == WorkInfo.State.RUNNING || it.runAttemptCount == 0) }
                if (busy.isEmpty()) return
                check(System.currentTimeMillis() < deadline) { "work still running: ${busy.map { it.tags }}" }
                Thread.sleep(50)
            }
        }
    }
}
