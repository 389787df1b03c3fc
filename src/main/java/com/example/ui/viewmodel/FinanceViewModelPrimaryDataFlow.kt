/*
 * Builds a PrimaryFlowBundle with no filtering or transformation. allTransactions becomes the
 * bundle's transactions field and allBills becomes its bills field.
 */
package com.example.ui.viewmodel

import com.example.data.local.RecurringBillEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.CheckingAccount

/**
 * The account is passed through as given, with both lists.
 */
internal class FinanceViewModelPrimaryDataFlow internal constructor() {
    operator fun invoke(
        account: CheckingAccount,
        allTransactions: List<TransactionEntity>,
        allBills: List<RecurringBillEntity>
    ): PrimaryFlowBundle {
        return PrimaryFlowBundle(
            account = account,
            transactions = allTransactions,
            bills = allBills
        )
    }
}
