/*
 * Picks which screen to show from the account, stored data and session state. Gates are checked
 * first, so nothing is forecast while onboarding or locked. Otherwise a dashboard snapshot is
 * built, and for the custom horizon a second forecast reuses the snapshot's balance and today.
 */
package com.example.ui.viewmodel

import com.example.data.model.ForecastHorizon
import com.example.domain.CashFlowForecastEngine

internal suspend fun combineScreenState(
    primary: PrimaryFlowBundle,
    planning: PlanningFlowBundle,
    state: TransientState,
): AppScreenState {
    // Onboarding is checked before the lock, so an account that isn't onboarded never sees the
    // lock screen.
    if (!primary.account.isOnboarded) return AppScreenState.Onboarding
    if (primary.account.isPasscodeEnabled && !state.unlockedThisSession) return AppScreenState.Locked

    val snapshot = CashFlowForecastEngine.buildSnapshot(
        account = primary.account,
        transactions = primary.transactions,
        recurringBills = primary.bills,
        goals = planning.goals,
        categoryBudgets = planning.budgets,
        loans = planning.loans,
    )
    val custom = if (state.selectedHorizon == ForecastHorizon.CUSTOM) {
        // With today at day 100 and a stored custom day of 95, the target becomes 101.
        CashFlowForecastEngine.buildCustomDateForecast(
            account = primary.account,
            currentCheckingBalanceCents = snapshot.currentCheckingBalanceCents,
            transactions = primary.transactions,
            recurringBills = primary.bills,
            today = snapshot.todayEpochDay,
            // The custom forecast always ends at least one day after today.
            targetEpochDay = state.customForecastEpochDay.coerceAtLeast(snapshot.todayEpochDay + 1),
        )
    } else {
        null
    }
    // The lists are passed through unchanged, so the screen shows the same data the snapshot was
    // built from.
    return AppScreenState.Ready(
        MainUiData(
            snapshot = snapshot,
            customForecast = custom,
            transactions = primary.transactions,
            recurringBills = primary.bills,
            goals = planning.goals,
            categoryBudgets = planning.budgets,
            loans = planning.loans,
            selectedHorizon = state.selectedHorizon,
            receiptScanDraft = state.receiptScanDraft,
            isScanningReceipt = state.isScanningReceipt,
            statusBanner = state.statusBanner,
        )
    )
}
