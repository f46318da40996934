/*
 * Overrides one media item's material type by passing its id and the chosen target to the
 * repository, suspending until that call returns.
 */
package com.prinefen.ezledger.ui.screens.journals

import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository

/** 覆盖单个媒体的材料类型。 */
internal suspend fun forceMediaType(repository: EzLedgerRepository, media: MediaFileEntity, target: MaterialType) {
    repository.forceAsMaterialType(
        mediaId = media.id,
        target = target,
    )
}
