package com.example.ui.viewmodel

import com.example.data.local.RecurringBillEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.CheckingAccount

/**
 * The account may be null and is passed through as given, with both lists.
 */
class FinanceViewModelPrimaryDataFlow internal constructor() {
    operator fun invoke(
        account: CheckingAccount?,
        allTransactions: List<TransactionEntity>,
        allBills: List<RecurringBillEntity>
    ): PrimaryFlowBundle {
        return PrimaryFlowBundle(
            account = account,
            allTransactions = allTransactions,
            allBills = allBills
        )
    }
}
