/*
 * Classifier result: suggested category, triggering keyword, hint text, plus an optional alternate
 * category and label.
 */
package com.example.domain

import com.example.data.model.ExpenseCategory

data class CategorySuggestion(
    val category: ExpenseCategory,
    val matchedKeyword: String,
    val hint: String,
    val alternateCategory: ExpenseCategory? = null,
    val alternateLabel: String? = null
)
