/*
 * Holds a loan draft with balance and payment in cents; lender, payment and category have
 * defaults.
 */
package com.example.ui.viewmodel

import com.example.data.model.ExpenseCategory

data class OnboardingLoanDraft(
    val name: String,
    val lender: String = "",
    val startingBalanceCents: Long,
    val monthlyPaymentCents: Long = 0L,
    val category: ExpenseCategory = ExpenseCategory.LOAN_PAYMENT
)
