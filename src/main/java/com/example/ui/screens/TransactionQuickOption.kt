package com.example.ui.screens

import com.example.data.model.ExpenseCategory
import com.example.data.model.TransactionType

/**
 * defaultTitle is kept apart from label, so the two texts may differ.
 */
private data class TransactionQuickOption(
    val label: String,
    val defaultTitle: String,
    val type: TransactionType,
    val category: ExpenseCategory
)
