/*
 * Hosts the Compose UI and asks for the media-read permissions the app lacks. The request is made
 * before setContent, but its answer arrives later through onRequestPermissionsResult. That
 * callback starts a forced full scan once any requested permission is granted.
 */
package com.prinefen.ezledger

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.prinefen.ezledger.ui.navigation.EzLedgerApp
import com.prinefen.ezledger.work.WorkScheduler

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only permissions not yet granted are requested; when all of them are granted, no dialog
        // appears.
        val missing = mediaPermissions().filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), REQUEST_MEDIA)
        setContent { EzLedgerApp((application as EzLedgerApplication).container) }
    }

    @Deprecated("Deprecated in ComponentActivity")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A scan made before the grant saw nothing: scan again now that the media can be read.
        if (requestCode == REQUEST_MEDIA && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            WorkScheduler.enqueueFullScan(this, force = true)
        }
    }

    /**
     * Android 13 (TIRAMISU) and later split storage reading into separate permissions for images
     * and video; older versions use the single external-storage permission.
     */
    private fun mediaPermissions(): List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    } else {
        listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private companion object {
        const val REQUEST_MEDIA = 1
    }
}
