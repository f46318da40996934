/*
 * Saves a day's new journal type through the repository while the saving flag is raised, then
 * switches the shown type on success or only shows an error toast on failure.
 */
package com.prinefen.ezledger.ui.screens.journals

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prinefen.ezledger.data.repository.EzLedgerRepository

/** 保存指定日期的日志类型，并根据结果切换本地显示与提示。 */
internal suspend fun changeJournalTypeAndReport(saving: MutableState<Boolean>, repository: EzLedgerRepository, day: Long, previousType: String, targetType: String, context: Context, activeJournalType: MutableState<String>) {
    saving.value = true
    val result = runCatching {
        repository.changeJournalType(
            dayUtcMs = day,
            previousType = previousType,
            newType = targetType,
        )
    }
    if (result.isSuccess) {
        activeJournalType.value = targetType
        Toast.makeText(context, "日志类型已保存", Toast.LENGTH_SHORT).show()
    }
    if (result.isFailure) {
        Toast.makeText(context, "日志类型保存失败", Toast.LENGTH_LONG).show()
    }
    // Reached on both outcomes, because runCatching turns a repository exception into a failed
    // result.
    saving.value = false
}
