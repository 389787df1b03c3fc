package com.example.ui.screens

import com.example.data.local.TransactionEntity

/**
 * Maps a list index to the key of the item there; index must be in range.
 */
private class ItemKeyLookup(
    private val key: (TransactionEntity) -> Any,
    private val items: List<TransactionEntity>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
