/*
 * Records one income or expense with its amount in whole cents and its date as an epoch day, plus
 * an optional receipt URI and loan id.
 */
package com.example.data.local

import com.example.data.model.ExpenseCategory
import com.example.data.model.TransactionType

/**
 * createdAtMillis defaults to the wall-clock time when the object is built, and is separate from
 * dateEpochDay, which every caller must supply.
 */
data class TransactionEntity(
    val id: Long = 0,
    val title: String,
    val amountCents: Long,
    val type: TransactionType,
    val category: ExpenseCategory,
    val dateEpochDay: Long,
    val notes: String = "",
    val receiptUri: String? = null,
    val isFromRecurring: Boolean = false,
    val loanId: Long? = null,
    val createdAtMillis: Long = System.currentTimeMillis(),
    /** Payee / merchant the user paid. */
    val payee: String = ""
)
