package com.example.domain

import com.example.data.model.CheckingAccount

/**
 * Immutable snapshot of account balances, cash-flow aggregates and forecasts.
 */
data class FinancialDashboardSnapshot(
    val todayEpochDay: Long,
    val account: CheckingAccount,
    val currentCheckingBalanceCents: Long,
    val monthToDateIncomeCents: Long,
    val monthToDateExpenseCents: Long,
    val monthNetCashFlowCents: Long,
    val firstOfNextMonthEpochDay: Long,
    val firstOfNextMonthForecast: CashFlowForecast,
    val weeklyForecast: CashFlowForecast,
    val monthlyForecast: CashFlowForecast,
    val threeMonthsForecast: CashFlowForecast,
    val categoryBreakdown: List<CategorySpendSummary>,
    val monthlyHistory: List<MonthlyCashFlowBar>,
    val goalProjections: List<GoalProjection>,
    val loanSummaries: List<LoanSummary> = emptyList(),
    val totalLoanDebtCents: Long = 0L,
    val totalLoanPaidCents: Long = 0L,
    val activeBillsCount: Int = 0,
    val activeBillsMonthlyCents: Long = 0L,
    val activeIncomeMonthlyCents: Long = 0L
)
