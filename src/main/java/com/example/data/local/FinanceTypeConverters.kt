package com.example.data.local

import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType

/** Stores each enum as its constant name, so every value reads back as itself. */
class FinanceTypeConverters {
    fun fromTransactionType(value: TransactionType): String = value.name
    fun toTransactionType(value: String): TransactionType = TransactionType.valueOf(value)

    fun fromExpenseCategory(value: ExpenseCategory): String = value.name
    fun toExpenseCategory(value: String): ExpenseCategory = ExpenseCategory.valueOf(value)

    fun fromRecurrenceFrequency(value: RecurrenceFrequency): String = value.name
    fun toRecurrenceFrequency(value: String): RecurrenceFrequency = RecurrenceFrequency.valueOf(value)
}
