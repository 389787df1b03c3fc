package com.example.domain

import com.example.data.local.LoanEntity
import com.example.data.local.RecurringBillEntity
import com.example.data.local.TransactionEntity

/** Snapshot of a loan with its matched payments and next scheduled bill. */
data class LoanSummary(
    val loan: LoanEntity,
    val totalPaidCents: Long,
    val remainingBalanceCents: Long,
    val paidFraction: Float,
    val matchedPaymentCount: Int,
    val matchedTransactions: List<TransactionEntity>,
    val nextScheduledBill: RecurringBillEntity?,
    /** Balance once the next scheduled payment is applied. */
    val projectedBalanceAfterNextCents: Long,
)
