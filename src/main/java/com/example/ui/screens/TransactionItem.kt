package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.data.local.TransactionEntity
import com.example.ui.components.TransactionRowCard

@Composable
private fun LazyItemScope.TransactionItem(
    items: List<TransactionEntity>,
    index: Int,
    onEditTransaction: (TransactionEntity) -> Unit,
) {
    // Index must be within items; a click passes this entry to onEditTransaction.
    val tx = items[index]
    TransactionRowCard(tx, onClick = { onEditTransaction(tx) })
}
