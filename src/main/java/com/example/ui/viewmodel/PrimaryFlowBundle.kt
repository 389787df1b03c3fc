/*
 * Groups a checking account with transaction and recurring bill entity lists into one
 * module-internal value.
 */
package com.example.ui.viewmodel

import com.example.data.local.RecurringBillEntity
import com.example.data.local.TransactionEntity
import com.example.data.model.CheckingAccount

internal data class PrimaryFlowBundle(
    val account: CheckingAccount,
    val transactions: List<TransactionEntity>,
    val bills: List<RecurringBillEntity>
)
