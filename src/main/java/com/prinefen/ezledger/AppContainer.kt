/*
 * Builds the objects the app shares for its whole process: a background coroutine scope, the Room
 * database stored as ezledger.db, the MediaStore scanner, the repository built from that same
 * database and scanner, and the observable sign-in session.
 */
package com.prinefen.ezledger

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.room.Room
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.data.local.EzLedgerDatabase
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.scanner.MediaStoreScanner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The app's single instances, created once by [EzLedgerApplication]. */
class AppContainer(context: Context) {
    /**
     * SupervisorJob keeps one failed coroutine in this scope from cancelling its siblings.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val database: EzLedgerDatabase =
        Room.databaseBuilder(context, EzLedgerDatabase::class.java, "ezledger.db").build()
    val mediaStoreScanner = MediaStoreScanner(context)
    val repository = EzLedgerRepository(context, database, mediaStoreScanner)
    /** The signed-in session; the sign-in stand-in sets it. */
    val authSession: MutableState<AppAuthSession> = mutableStateOf(AppAuthSession.fromSettings())
}
