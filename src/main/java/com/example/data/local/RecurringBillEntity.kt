/*
 * Describes a repeating bill or income as an immutable record, with money in whole cents and dates
 * as epoch days; loanId can optionally point at a loan's id.
 */
package com.example.data.local

import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType

/**
 * Every property is a val, so changes such as a new nextDueEpochDay or lastPaidEpochDay are made
 * with copy().
 */
data class RecurringBillEntity(
    val id: Long = 0,
    val name: String,
    val amountCents: Long,
    val type: TransactionType,
    val category: ExpenseCategory,
    val frequency: RecurrenceFrequency,
    val nextDueEpochDay: Long,
    val reminderDaysBefore: Int = 2,
    val autoPay: Boolean = false,
    val isActive: Boolean = true,
    val lastPaidEpochDay: Long? = null,
    val loanId: Long? = null,
    val payee: String = ""
)
