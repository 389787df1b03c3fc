package com.example.data.local

/**
 * A savings goal. Amounts are whole cents and the target date is an epoch day; iconKey names the
 * goal's icon ("shield", "car", "flight", …).
 */
data class FinancialGoalEntity(
    val id: Long = 0,
    val title: String,
    val targetAmountCents: Long,
    val currentSavedCents: Long = 0L,
    val targetEpochDay: Long,
    val monthlyContributionCents: Long = 0L,
    val iconKey: String = "savings"
)
