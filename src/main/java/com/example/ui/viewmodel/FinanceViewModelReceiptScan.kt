/*
 * Passes the bitmap to the view model's scanner repository and returns its ReceiptScanResult
 * unchanged, suspending until the scan finishes.
 */
package com.example.ui.viewmodel

import android.graphics.Bitmap
import com.example.data.model.ReceiptScanResult

class FinanceViewModelReceiptScan internal constructor(
    private val viewModel: FinanceViewModel,
    private val bitmap: Bitmap
) {
    suspend operator fun invoke(): ReceiptScanResult {
        return viewModel.scannerRepository.scanReceipt(bitmap)
    }
}
