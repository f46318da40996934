package com.prinefen.ezledger.data.local

import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState

/** Enum columns are stored by name, as Room's own enum handling stores them for the generated DAOs. */
class RoomConverters {
    fun fromMediaKind(value: MediaKind): String = value.name
    fun toMediaKind(value: String): MediaKind = MediaKind.valueOf(value)
    fun fromDuplicateState(value: DuplicateState): String = value.name
    fun toDuplicateState(value: String): DuplicateState = DuplicateState.valueOf(value)
    fun toCandidateState(value: String): CandidateState = CandidateState.valueOf(value)
    fun toOcrState(value: String): OcrState = OcrState.valueOf(value)
}
