/*
 * Describes one ledger row, past or upcoming, with its amount, category, day, auto-pay flag and
 * the running checking balance around it, while sourceTransaction and payee default to null and
 * empty.
 */
package com.example.domain

import com.example.data.local.TransactionEntity
import com.example.data.model.ExpenseCategory
import com.example.data.model.TransactionType

data class UnifiedLedgerEntry(
    val key: String,
    val title: String,
    val amountCents: Long,
    val type: TransactionType,
    val category: ExpenseCategory,
    val dateEpochDay: Long,
    val notes: String,
    val isUpcoming: Boolean,
    val isAutoPay: Boolean,
    val balanceBeforeCents: Long,
    val balanceAfterCents: Long,
    val sourceTransaction: TransactionEntity? = null,
    val payee: String = "",
)
