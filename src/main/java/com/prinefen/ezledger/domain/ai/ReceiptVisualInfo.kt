package com.prinefen.ezledger.domain.ai

import com.prinefen.ezledger.core.model.DocumentType

/** What recognition read from one picture. */
data class ReceiptVisualInfo(
    val rawText: String,
    val documentType: DocumentType,
    val vendor: String,
    val amountFen: Long?,
    val category: String?,
    val reviewReason: String,
    val confidence: Float,
)
