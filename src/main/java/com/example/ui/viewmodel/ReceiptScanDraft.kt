/*
 * Pairs a receipt scan result with an optional image URI string.
 */
package com.example.ui.viewmodel

import com.example.data.model.ReceiptScanResult

data class ReceiptScanDraft(
    val imageUri: String?,
    val scanResult: ReceiptScanResult
)
