package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.local.TransactionEntity
import com.example.domain.UnifiedLedgerEntry
import com.example.ui.components.TransactionRowCard

// Ledger row: a transaction card when the entry has a source transaction, otherwise an upcoming-entry card.
internal class LedgerItemContent(
    private val items: List<UnifiedLedgerEntry>,
    private val onEditTransaction: (TransactionEntity) -> Unit,
    private val onDeleteTransaction: (TransactionEntity) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Read into a local so the null check smart-casts it for the lambdas below.
        val tx = row.sourceTransaction
        if (tx != null) {
            // Keyed on both the callback and tx, so the card gets the same lambda instance across
            // recompositions, and a new one only when either changes.
            val onPencilClick = remember(onEditTransaction, tx) { { onEditTransaction(tx) } }
            val onTrashClick = remember(onDeleteTransaction, tx) { { onDeleteTransaction(tx) } }
            TransactionRowCard(
                transaction = tx,
                onPencilClick = onPencilClick,
                onTrashClick = onTrashClick,
                balanceBeforeCents = row.balanceBeforeCents,
                balanceAfterCents = row.balanceAfterCents,
            )
        } else {
            UpcomingLedgerRowCard(row)
        }
    }
}
