package com.example.ui.screens

import com.example.data.local.RecurringBillEntity

/**
 * Maps a list index to the key of the bill at that index.
 */
private class ItemKeyProvider(
    val key: (RecurringBillEntity) -> Any,
    private val items: List<RecurringBillEntity>,
) : (Int) -> Any {
    /**
     * Keys come from the bills, so each must be unique within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
