/*
 * Declares the fixed value sets used across the pipeline. Queries elsewhere compare columns with
 * these constants' names as text, so renaming a constant changes what is stored and matched.
 */
package com.prinefen.ezledger.core.model

enum class MediaKind { IMAGE, VIDEO, PDF, WORD, EXCEL, POWERPOINT, DOCUMENT, EMAIL, ARCHIVE, OTHER }

enum class MaterialType { RECEIPT, INVOICE, PHOTO, DOCUMENT, OTHER }

enum class DuplicateState { NOT_CHECKED, PREFERRED, DISCARDED, KEEP }

enum class CandidateState { PENDING, CANDIDATE }

enum class OcrState { NOT_STARTED, QUEUED, DONE }

enum class DocumentType { RECEIPT, INVOICE, BILL, UTILITY_BILL, CREDIT_CARD_STATEMENT, QUOTE, OTHER, UNKNOWN }

enum class TaskType { CLASSIFY, OCR, ASSOCIATE, ACCOUNT_MAP, CLOUD_AI, HISTORICAL_CLOUD_AI }
