/*
 * Marks a transaction as an expense or income, each with a label.
 */
package com.example.data.model

enum class TransactionType(val label: String) {
    EXPENSE("Expense"),
    INCOME("Income")
}
