package com.prinefen.ezledger.data.local

/** What a fenced task write left behind; only committed rows count as processed. */
enum class WorkerTaskRowOutcome(val countsAsProcessed: Boolean) {
    COMMITTED(true),
    UNCHANGED(false),
}
