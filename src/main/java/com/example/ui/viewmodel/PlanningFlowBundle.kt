/*
 * Groups goal, category budget and loan entity lists into one module-internal value.
 */
package com.example.ui.viewmodel

import com.example.data.local.CategoryBudgetEntity
import com.example.data.local.FinancialGoalEntity
import com.example.data.local.LoanEntity

internal data class PlanningFlowBundle(
    val goals: List<FinancialGoalEntity>,
    val budgets: List<CategoryBudgetEntity>,
    val loans: List<LoanEntity>
)
