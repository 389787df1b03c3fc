/*
 * Defines spending and income categories, each with a display name and a chart color, and splits
 * them using the isIncomeCategory flag. Only PAYCHECK and SIDE_INCOME set the flag, so the two
 * companion filters return separate lists that together cover every entry, each in declaration
 * order.
 */
package com.example.data.model

import androidx.compose.ui.graphics.Color
import com.example.ui.theme.ChartColorCarPayment
import com.example.ui.theme.ChartColorCreditCard
import com.example.ui.theme.ChartColorDining
import com.example.ui.theme.ChartColorGroceries
import com.example.ui.theme.ChartColorHealth
import com.example.ui.theme.ChartColorInsurance
import com.example.ui.theme.ChartColorLoanPayment
import com.example.ui.theme.ChartColorOther
import com.example.ui.theme.ChartColorRent
import com.example.ui.theme.ChartColorShopping
import com.example.ui.theme.ChartColorSubscriptions
import com.example.ui.theme.ChartColorTransport
import com.example.ui.theme.ChartColorTravel
import com.example.ui.theme.ChartColorUtilities
import com.example.ui.theme.IncomeGreen

/**
 * isIncomeCategory defaults to false, so a new entry that leaves it out lands in
 * expenseCategories.
 */
enum class ExpenseCategory(val displayName: String, val color: Color, val isIncomeCategory: Boolean = false) {
    // Expense Categories
    RENT_HOUSING("Rent & Housing", ChartColorRent),
    CAR_PAYMENT("Car Payment", ChartColorCarPayment),
    INSURANCE("Insurance", ChartColorInsurance),
    LOAN_PAYMENT("Loan Payment", ChartColorLoanPayment),
    UTILITIES("Utilities", ChartColorUtilities),
    SUBSCRIPTIONS("Subscriptions", ChartColorSubscriptions),
    CREDIT_CARD_PAYMENT("Credit Card Payment", ChartColorCreditCard),
    GROCERIES("Groceries", ChartColorGroceries),
    DINING("Dining Out", ChartColorDining),
    TRANSPORT("Transport", ChartColorTransport),
    TRAVEL("Travel & Flights", ChartColorTravel),
    SHOPPING("Shopping", ChartColorShopping),
    HEALTH("Health & Wellness", ChartColorHealth),
    OTHER("Other", ChartColorOther),

    // Income Categories
    PAYCHECK("Paycheck", IncomeGreen, isIncomeCategory = true),
    /**
     * The semicolon ends the entry list and is required because the companion object follows.
     */
    SIDE_INCOME("Side Income", Color(0xFF0D9488), isIncomeCategory = true);

    companion object {
        /**
         * Each call builds a new filtered list from entries.
         */
        fun expenseCategories() = entries.filter { !it.isIncomeCategory }
        fun incomeCategories() = entries.filter { it.isIncomeCategory }
    }
}
