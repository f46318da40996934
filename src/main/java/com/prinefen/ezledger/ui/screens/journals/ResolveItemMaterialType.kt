package com.prinefen.ezledger.ui.screens.journals

import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository

/** 解析媒体材料类型。 */
internal suspend fun resolveItemMaterialType(repository: EzLedgerRepository, item: MediaFileEntity): MaterialType =
    repository.resolveMaterialType(item.id)
