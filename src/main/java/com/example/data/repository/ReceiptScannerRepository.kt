/*
 * Declares the suspending contract that turns a receipt bitmap into a scan result.
 */
package com.example.data.repository

import android.graphics.Bitmap
import com.example.data.model.ReceiptScanResult

interface ReceiptScannerRepository {
    suspend fun scanReceipt(bitmap: Bitmap): ReceiptScanResult
}
