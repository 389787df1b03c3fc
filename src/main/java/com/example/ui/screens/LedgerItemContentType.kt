package com.example.ui.screens

import com.example.domain.UnifiedLedgerEntry

// Maps a list index to the content type of the ledger entry at that position.
internal class LedgerItemContentType(
    private val contentType: (UnifiedLedgerEntry) -> Any,
    private val items: List<UnifiedLedgerEntry>,
) : (Int) -> Any {
    /**
     * Index must fall within items, the same list the lazy list was built from.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
