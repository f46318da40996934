/*
 * Stores the exported file, which may be null, then opens the export options dialog.
 */
package com.prinefen.ezledger.ui.screens.journals

import androidx.compose.runtime.MutableState
import java.io.File

/** 导出成功后记录文件并显示选择对话框。 */
internal fun exportFileReady(file: File?, pendingExport: MutableState<File?>, showExportOptions: MutableState<Boolean>) {
    pendingExport.value = file
    showExportOptions.value = true
}
