/*
 * Holds one recurring bill entered during onboarding, with its amount in cents and next due date
 * as an epoch day.
 */
package com.example.ui.viewmodel

import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency

/**
 * autoPay defaults to true when not given.
 */
data class OnboardingBillDraft(
    val name: String,
    val amountCents: Long,
    val category: ExpenseCategory,
    val frequency: RecurrenceFrequency,
    val nextDueEpochDay: Long,
    val autoPay: Boolean = true,
    val payee: String = "",
)
