/*
 * Repeat intervals with labels; CheckingAccount converts each to a monthly amount.
 */
package com.example.data.model

enum class RecurrenceFrequency(val label: String) {
    WEEKLY("Weekly"),
    BIWEEKLY("Bi-weekly"),
    MONTHLY("Monthly"),
    YEARLY("Yearly")
}
