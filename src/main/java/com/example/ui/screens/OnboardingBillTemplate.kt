package com.example.ui.screens

import com.example.data.model.ExpenseCategory

/**
 * label and billName are separate fields, so the two strings may differ.
 */
private data class OnboardingBillTemplate(
    val label: String,
    val billName: String,
    val category: ExpenseCategory
)
