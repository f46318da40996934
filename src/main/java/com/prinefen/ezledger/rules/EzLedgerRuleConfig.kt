package com.prinefen.ezledger.rules

/** Recognition and import rules; the values here are the app's defaults. */
data class EzLedgerRuleConfig(
    val recognition: Recognition = Recognition(),
    val classification: Classification = Classification(),
) {
    data class Recognition(
        val uiScreenshot: UiScreenshot = UiScreenshot(),
        val watermark: Watermark = Watermark(),
    )

    /** Words of this app's own screens, so that screenshots of it are not taken for receipts. */
    data class UiScreenshot(
        val blockUiShellScreenshots: Boolean = true,
        val brandTokens: List<String> = listOf("EzLedger"),
        val navigationTokens: List<String> = listOf(
            "Journals", "Language", "Integrations", "Tutorial", "日志", "语言", "集成", "教程",
        ),
        val dialogTokens: List<String> = listOf(
            "Export options", "Send by e-mail", "Material type", "导出选项", "通过邮件发送", "材料类型",
        ),
        val detailTokens: List<String> = listOf("Journal type", "Export PDF", "日志类型", "导出 PDF"),
        val minAppDetailHits: Int = 2,
        val minAppNavigationHits: Int = 3,
    )

    data class Watermark(val enabled: Boolean = true)

    data class Classification(
        val directMediaFallbackMaxFiles: Int = 2_000,
        val minImageBytes: Long = 1_024,
        val minImageEdgePx: Int = 48,
    )

    companion object {
        private val DEFAULT = EzLedgerRuleConfig()

        fun current(): EzLedgerRuleConfig = DEFAULT
    }
}
