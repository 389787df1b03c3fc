package com.example.data.local

import com.example.data.model.ExpenseCategory
import com.example.util.AppDate

/** A debt the user makes payments toward. */
data class LoanEntity(
    val id: Long = 0,
    val name: String,
    val lender: String = "",
    val startingBalanceCents: Long,
    val monthlyPaymentCents: Long = 0L,
    val category: ExpenseCategory = ExpenseCategory.LOAN_PAYMENT,
    val isActive: Boolean = true,
    val createdAtEpochDay: Long = AppDate.todayEpochDay()
)
