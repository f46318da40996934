/*
 * Sets up the process at start-up. It builds the shared container, loads the saved UI language,
 * and releases the repository's start-up gate that workers wait on. It then asks WorkScheduler for
 * a full scan and a periodic reconcile, and watches every URI under the MediaStore authority for
 * changes. The container is assigned first because every later step reads it.
 */
package com.prinefen.ezledger

import android.app.Application
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.work.Configuration
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.work.WorkScheduler

open class EzLedgerApplication : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        I18n.init(this)
        container.repository.completeStartupPolicy()
        WorkScheduler.enqueueFullScan(this)
        WorkScheduler.schedulePeriodicReconcile(this)
        // Each changed MediaStore item goes to the incremental scan.
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                // Only URIs that end in a numeric row id, such as .../images/media/42, are queued;
                // collection-wide notices without an id are skipped.
                if (uri?.lastPathSegment?.toLongOrNull() != null) {
                    WorkScheduler.enqueueIncrementalScan(this@EzLedgerApplication, listOf(uri.toString()))
                }
            }
        }
        contentResolver.registerContentObserver(MediaStore.AUTHORITY_URI, true, observer)
    }
}
