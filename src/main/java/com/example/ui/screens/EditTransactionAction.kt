package com.example.ui.screens

import com.example.data.local.TransactionEntity

/**
 * Zero-argument callback that hands the captured transaction to onEditTransaction.
 */
private class EditTransactionAction(
    private val onEditTransaction: (TransactionEntity) -> Unit,
    private val tx: TransactionEntity,
) : Function0<Unit> {
    override fun invoke() {
        onEditTransaction(tx)
    }
}
