package com.example.ui.screens

/**
 * ALL is declared first, so it is entries[0] with ordinal 0.
 */
private enum class LedgerTypeFilter(val label: String) {
    ALL("All"),
    EXPENSES("Expenses"),
    INCOME("Income")
}
