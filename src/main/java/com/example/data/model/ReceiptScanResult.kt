/*
 * One scanned receipt's details plus a notice message; isSampleFallback defaults to true.
 */
package com.example.data.model

data class ReceiptScanResult(
    val merchant: String,
    val amountCents: Long,
    val dateEpochDay: Long,
    val category: ExpenseCategory,
    val notes: String,
    val noticeMessage: String,
    val isSampleFallback: Boolean = true
)
