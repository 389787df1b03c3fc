/*
 * Holds one monthly limit in cents per expense category; keying on the category allows only one
 * row per category.
 */
package com.example.data.local

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.data.model.ExpenseCategory

@Entity(tableName = "category_budgets")
@Keep
data class CategoryBudgetEntity(
    @PrimaryKey
    val category: ExpenseCategory,
    val monthlyLimitCents: Long
)
