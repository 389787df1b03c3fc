/*
 * Holds one category's spend, upcoming bills and budget limit in cents, with their derived
 * combined total.
 */
package com.example.domain

import com.example.data.model.ExpenseCategory

data class CategorySpendSummary(
    val category: ExpenseCategory,
    val spentCents: Long,
    val upcomingBillsCents: Long = 0L,
    val budgetLimitCents: Long,
    val shareFraction: Float
) {
    val totalWithUpcomingBillsCents: Long
        get() = spentCents + upcomingBillsCents
}
