package com.example.ui.screens

import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency

/**
 * Unlike BillPreset, this holds no TransactionType; only title, category and frequency.
 */
private data class IncomePreset(
    val title: String,
    val category: ExpenseCategory,
    val frequency: RecurrenceFrequency
)
