package com.example.ui.viewmodel

import com.example.data.model.ForecastHorizon
import com.example.util.AppDate

// Groups the transient UI-only state.
internal data class TransientState(
    val selectedHorizon: ForecastHorizon = ForecastHorizon.NEXT_MONTH,
    val customForecastEpochDay: Long = AppDate.addMonths(AppDate.todayEpochDay(), 3),
    val unlockedThisSession: Boolean = false,
    val receiptScanDraft: ReceiptScanDraft? = null,
    val isScanningReceipt: Boolean = false,
    val statusBanner: String? = null
)
