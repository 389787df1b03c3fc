/*
 * Pairs a financial goal entity with its progress, remaining cents and nullable completion
 * estimates.
 */
package com.example.domain

import com.example.data.local.FinancialGoalEntity

data class GoalProjection(
    val goal: FinancialGoalEntity,
    val progressFraction: Float,
    val remainingCents: Long,
    val estimatedMonthsRemaining: Int?,
    val projectedCompletionEpochDay: Long?,
)
