/*
 * Wraps the goals, budgets and loans lists into one PlanningFlowBundle exactly as received, with
 * no filtering, sorting or copying in this code.
 */
package com.example.ui.viewmodel

import com.example.data.local.CategoryBudgetEntity
import com.example.data.local.FinancialGoalEntity
import com.example.data.local.LoanEntity

internal class FinanceViewModelPlanningDataFlow internal constructor() {
    operator fun invoke(
        goals: List<FinancialGoalEntity>,
        budgets: List<CategoryBudgetEntity>,
        loans: List<LoanEntity>
    ): PlanningFlowBundle {
        return PlanningFlowBundle(
            goals = goals,
            budgets = budgets,
            loans = loans
        )
    }
}
