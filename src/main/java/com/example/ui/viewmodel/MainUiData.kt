/*
 * Bundles everything the main screen renders once the app is ready. It holds the dashboard
 * snapshot, an optional custom forecast, the stored lists and transient session values such as the
 * receipt-scan draft and status banner.
 */
package com.example.ui.viewmodel

import com.example.data.local.CategoryBudgetEntity
import com.example.data.local.FinancialGoalEntity
import com.example.data.local.LoanEntity
import com.example.data.local.RecurringBillEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.ForecastHorizon
import com.example.domain.CashFlowForecast
import com.example.domain.FinancialDashboardSnapshot

/**
 * combineScreenState fills customForecast only for the CUSTOM horizon, and loans falls back to an
 * empty list when omitted.
 */
data class MainUiData(
    val snapshot: FinancialDashboardSnapshot,
    val customForecast: CashFlowForecast?,
    val transactions: List<TransactionEntity>,
    val recurringBills: List<RecurringBillEntity>,
    val goals: List<FinancialGoalEntity>,
    val categoryBudgets: List<CategoryBudgetEntity>,
    val loans: List<LoanEntity> = emptyList(),
    val selectedHorizon: ForecastHorizon,
    val receiptScanDraft: ReceiptScanDraft?,
    val isScanningReceipt: Boolean,
    val statusBanner: String?,
)
