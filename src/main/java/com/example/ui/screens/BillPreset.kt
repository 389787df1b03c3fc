package com.example.ui.screens

import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType

/**
 * Unlike IncomePreset, this carries a TransactionType alongside category and frequency.
 */
private data class BillPreset(
    val title: String,
    val type: TransactionType,
    val category: ExpenseCategory,
    val frequency: RecurrenceFrequency
)
