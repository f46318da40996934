package com.prinefen.ezledger.work

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import com.prinefen.ezledger.core.i18n.I18n
import kotlin.coroutines.cancellation.CancellationException

/** Longest a single recognition step may take before it is given up. */
const val BACKGROUND_STEP_TIMEOUT_MS = 90_000L

/** Which notification a worker shows while it runs in the foreground. */
enum class BackgroundPromptKind(val titleKey: String) {
    LOCAL("background.local_title"),
}

private const val BACKGROUND_CHANNEL = "background_work"

fun backgroundForegroundInfo(
    context: Context,
    requestCode: Int,
    promptKind: BackgroundPromptKind,
    message: String = "",
): ForegroundInfo {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
        NotificationChannel(BACKGROUND_CHANNEL, I18n.t("background.channel"), NotificationManager.IMPORTANCE_LOW),
    )
    val notification = Notification.Builder(context, BACKGROUND_CHANNEL)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle(I18n.t(promptKind.titleKey))
        .setContentText(message)
        .setOngoing(true)
        .build()
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ForegroundInfo(requestCode, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
        ForegroundInfo(requestCode, notification)
    }
}

/** Moves the worker into a data-sync foreground service; where that is not allowed it goes on in the background. */
suspend fun CoroutineWorker.promoteDataSyncWork(requestCode: Int, promptKind: BackgroundPromptKind, message: String) {
    try {
        setForeground(backgroundForegroundInfo(applicationContext, requestCode, promptKind, message))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Foreground start refused (e.g. from the background on Android 12+): keep working without it.
    }
}

object MemoryPressurePolicy {
    /** How many OCR tasks one run may claim at once: fewer when memory is short. */
    fun ocrClaim(context: Context): Int {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo().also { manager.getMemoryInfo(it) }
        return when {
            info.lowMemory || manager.isLowRamDevice -> 1
            info.availMem < 1_536L * 1024 * 1024 -> 2
            else -> 3
        }
    }
}
