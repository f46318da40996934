/*
 * Works in two phases. First it hashes pending media in up to 20 batches of 50: check stores a
 * quick hash, reads the full content only when another file of the same kind shares that quick
 * hash, and then groups any matches. Second, it regroups up to 50 unresolved exact image groups.
 * Unreadable media are skipped for the rest of the run and counted in the output.
 */
package com.prinefen.ezledger.work

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.EzLedgerDatabase
import com.prinefen.ezledger.data.local.entity.FileDuplicateEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import java.security.MessageDigest

/**
 * Hashes pending media and groups files of equal kind and content. The quick hash covers the
 * size and the first bytes; the full content hash is taken only where a quick hash meets another.
 */
class FileDuplicateCheckWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(
        appContext = applicationContext,
        workerName = javaClass.simpleName,
        workId = id.toString(),
        runAttempt = runAttemptCount,
    ) { runWorkerBody() }

    private suspend fun runWorkerBody(): Result {
        val repository = (applicationContext as EzLedgerApplication).container.repository
        repository.awaitStartupPolicyForWorker()
        val db = repository.database
        val dao = db.fileDuplicateDao()
        // Media that cannot be read now stay pending for a later run.
        val unreadable = mutableSetOf<Long>()
        var batches = 0
        // Stops after 20 batches, or once every pending file is known to be unreadable; e.g. 3
        // pending with 3 failures ends the loop.
        while (batches < MAX_BATCHES && dao.pendingCount() > unreadable.size) {
            // Asks for extra rows to make up for unreadable ones, so with 2 failures it asks for
            // 52 and can still keep up to 50 new files.
            val batch = dao.pending(BATCH_SIZE + unreadable.size).filter { it.id !in unreadable }
            if (batch.isEmpty()) break
            batch.forEach { media -> if (!check(db, media)) unreadable += media.id }
            batches += 1
        }
        dao.unresolvedExactImages(BATCH_SIZE).forEach { group(db, it.kind, it.quickHash, it.contentHash) }
        return Result.success(workDataOf("unreadable" to unreadable.size))
    }

    private suspend fun check(db: EzLedgerDatabase, media: MediaFileEntity): Boolean {
        val dao = db.fileDuplicateDao()
        val quickHash = hash(media, QUICK_HASH_BYTES) ?: return false
        val peers = dao.sameQuick(media.kind, quickHash).filter { it.mediaId != media.id }
        // With no peer the content hash stays empty and the full file is never read. A failed full
        // read returns false before any row is written.
        val contentHash = if (peers.isEmpty()) "" else hash(media, Long.MAX_VALUE) ?: return false
        val now = System.currentTimeMillis()
        // Peers stored alone earlier have no content hash, so they get one now and can join the
        // group. A peer whose media row is gone or whose file cannot be read is left as it was.
        for (peer in peers.filter { it.contentHash.isEmpty() }) {
            val peerMedia = db.mediaDao().mediaById(peer.mediaId) ?: continue
            hash(peerMedia, Long.MAX_VALUE)?.let { dao.upsert(peer.copy(contentHash = it, updatedAt = now)) }
        }
        // The row is stored with no group key and NOT_CHECKED; group may then assign it when the
        // content matches.
        dao.upsert(
            FileDuplicateEntity(media.id, media.kind, media.sizeBytes, quickHash, contentHash, "", DuplicateState.NOT_CHECKED, now),
        )
        if (contentHash.isNotEmpty()) group(db, media.kind, quickHash, contentHash)
        return true
    }

    private suspend fun group(db: EzLedgerDatabase, kind: MediaKind, quickHash: String, contentHash: String) {
        val dao = db.fileDuplicateDao()
        val members = dao.sameContent(kind, quickHash, contentHash)
        if (members.size < 2) return
        // An image set with any protected member is left untouched.
        if (kind == MediaKind.IMAGE && dao.countProtectedExactImages(members.map { it.mediaId }) > 0) return
        val preferredId = ExactImageCanonicalChoice.preferredId(
            members.map { member ->
                ExactImageCanonicalChoice.Member(
                    mediaId = member.mediaId,
                    relativePath = db.mediaDao().mediaById(member.mediaId)?.relativePath.orEmpty(),
                    imageGroupKey = member.duplicateGroupKey,
                    imageState = member.duplicateState.name,
                    groupHasPreferredMember = members.any {
                        // True when this member, or another member with the same group key, is
                        // already PREFERRED.
                        it.duplicateGroupKey == member.duplicateGroupKey && it.duplicateState == DuplicateState.PREFERRED
                    },
                )
            },
        ) ?: return
        // The group key joins the kind and the content hash, e.g. IMAGE:<hash>.
        dao.groupExactContent(kind, quickHash, contentHash, "${kind.name}:$contentHash", preferredId, System.currentTimeMillis())
    }

    /** SHA-256 of the size and up to [limit] bytes, or null when the file cannot be read. */
    private fun hash(media: MediaFileEntity, limit: Long): String? = runCatching {
        val digest = MessageDigest.getInstance("SHA-256")
        // Only the quick hash mixes in the decimal size, so two files whose first 64 KiB are equal
        // but whose sizes differ still get different quick hashes.
        if (limit != Long.MAX_VALUE) digest.update(media.sizeBytes.toString().toByteArray())
        // A null stream fails the !!, and like any read error, it makes runCatching return null.
        applicationContext.contentResolver.openInputStream(Uri.parse(media.uri))!!.use { input ->
            val buffer = ByteArray(64 * 1024)
            var left = limit
            while (left > 0) {
                // The loop never asks for more than the bytes left, so the quick hash reads at
                // most 64 KiB even when read returns short chunks.
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (read < 0) break
                digest.update(buffer, 0, read)
                left -= read
            }
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()

    private companion object {
        const val BATCH_SIZE = 50
        const val MAX_BATCHES = 20
        const val QUICK_HASH_BYTES = 64 * 1024L
    }
}
