/*
 * Resolves a media item's material type on the IO dispatcher, then seeds both the current and
 * selected type states with it and marks the item as pending for the picker.
 */
package com.prinefen.ezledger.ui.screens.journals

import androidx.compose.runtime.MutableState
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 解析当前材料类型并打开材料类型选择器。 */
internal suspend fun resolveAndSelectMaterialType(item: MediaFileEntity, repository: EzLedgerRepository, currentMaterialType: MutableState<MaterialType>, selectedMaterialType: MutableState<MaterialType>, pendingTypeMedia: MutableState<MediaFileEntity?>) {
    val resolved = withContext(Dispatchers.IO) {
        resolveItemMaterialType(repository, item)
    }
    currentMaterialType.value = resolved
    selectedMaterialType.value = resolved
    // Set last, so the item becomes pending only after both type states hold its resolved value.
    pendingTypeMedia.value = item
}
