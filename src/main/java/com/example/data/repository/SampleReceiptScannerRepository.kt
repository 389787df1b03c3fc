/*
 * Implements the scanner contract with no recognition: after a short suspension it returns a fixed
 * result flagged as a sample fallback, using only the bitmap's size.
 */
package com.example.data.repository

import android.graphics.Bitmap
import com.example.data.model.ExpenseCategory
import com.example.data.model.ReceiptScanResult
import com.example.util.AppDate
import kotlinx.coroutines.delay

/** Offline scanner that returns a placeholder entry the user must review before saving. */
class SampleReceiptScannerRepository : ReceiptScannerRepository {
    override suspend fun scanReceipt(bitmap: Bitmap): ReceiptScanResult {
        // Suspends for 350 ms without blocking the thread; cancelling the calling coroutine ends
        // the call here.
        delay(350)
        // Only strictly taller images count as portrait, so a 1000x1000 square gets "receipt
        // photo".
        val shape = if (bitmap.height > bitmap.width) "portrait receipt" else "receipt photo"
        return ReceiptScanResult(
            merchant = "Receipt Entry",
            amountCents = 0L,
            dateEpochDay = AppDate.todayEpochDay(),
            category = ExpenseCategory.GROCERIES,
            notes = "Offline photo attached: $shape (${bitmap.width}x${bitmap.height})",
            noticeMessage = "Offline receipt preview — Your photo is attached locally. " +
                "Enter or verify the merchant, amount, date, and category below before saving.",
            isSampleFallback = true
        )
    }
}
