/*
 * Holds one income source entered during onboarding, with its amount in cents and next payday as
 * an epoch day.
 */
package com.example.ui.viewmodel

import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency

/**
 * category defaults to PAYCHECK, reusing the expense category type for income.
 */
data class OnboardingIncomeDraft(
    val name: String,
    val amountCents: Long,
    val frequency: RecurrenceFrequency,
    val nextPaydayEpochDay: Long,
    val category: ExpenseCategory = ExpenseCategory.PAYCHECK,
    val payee: String = "",
)
