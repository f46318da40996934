/*
 * Decides whether raw text reads like a screenshot of the app's own interface. It counts brand,
 * navigation, dialog and detail tokens from the current rule configuration, plus two fixed sets of
 * cropped-screen phrases. The text and every token are compacted the same way before substring
 * matching, and any one of seven hit-count patterns returns true.
 */
package com.prinefen.ezledger.domain.ai

import com.prinefen.ezledger.rules.EzLedgerRuleConfig

internal object EzLedgerScreenshotText {
  fun matches(rawText: String): Boolean {
    if (rawText.isBlank()) return false
    // The configuration is read again on every call, and blank text or a disabled switch returns
    // false before any counting.
    val config = EzLedgerRuleConfig.current().recognition.uiScreenshot
    if (!config.blockUiShellScreenshots) return false
    val normalized = rawText.compact()
    val brandHits = config.brandTokens.count { token -> normalized.contains(token.compact()) }
    val navigationHits =
        config.navigationTokens.count { token -> normalized.contains(token.compact()) }
    val dialogHits = config.dialogTokens.count { token -> normalized.contains(token.compact()) }
    val detailHits = config.detailTokens.count { token -> normalized.contains(token.compact()) }
    val strongAppDialog =
        dialogHits >= 2 ||
            (dialogHits >= 1 && detailHits >= 1)
    val strongAppDetail = detailHits >= config.minAppDetailHits
    val brandedShell =
        brandHits >= 1 &&
            (navigationHits >= 2 || dialogHits >= 1 || detailHits >= 1)
    val navigationShell =
        navigationHits >= config.minAppNavigationHits &&
            (dialogHits >= 1 || detailHits >= 1)
    // Navigation hits count on their own only when dense: with minAppNavigationHits of 3 the bar
    // is 4, and with 6 it is 6.
    val denseNavigation = navigationHits >= maxOf(4, config.minAppNavigationHits)
    val croppedJournalTokens = setOf(
        "activity timeline",
        "expense details",
        "location not recorded",
        "linked receipts and attachments",
        "receipt preview",
    )
    val croppedReceiptTokens = setOf("票据数量", "今天费用", "票据明细", "截屏资料", "用户已确认", "上传票据")
    // A cropped journal needs three of the five phrases, one of them the timeline or attachments
    // heading; the receipt check likewise requires 票据明细 among its three hits.
    val croppedJournal =
        croppedJournalTokens.count { token -> normalized.contains(token.compact()) } >= 3 &&
            (
                normalized.contains("activity timeline".compact()) ||
                    normalized.contains("linked receipts and attachments".compact())
                )
    val croppedReceipt =
        croppedReceiptTokens.count { token -> normalized.contains(token.compact()) } >= 3 &&
            normalized.contains("票据明细".compact())

    return brandedShell ||
        strongAppDialog ||
        strongAppDetail ||
        navigationShell ||
        denseNavigation ||
        croppedJournal ||
        croppedReceipt
  }

  private fun String.compact(): String =
      lowercase().replace(Regex("\\s+"), "").replace("·", "")
}
