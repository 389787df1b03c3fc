package com.example.domain

import com.example.data.model.ExpenseCategory
import com.example.data.model.TransactionType

/** Line item on the future ledger. */
data class FutureLedgerEvent(
    val title: String,
    val category: ExpenseCategory,
    val type: TransactionType,
    val amountCents: Long,
    val isAutoPay: Boolean = false,
    val isEstimatedPace: Boolean = false,
    val payee: String = "",
)
