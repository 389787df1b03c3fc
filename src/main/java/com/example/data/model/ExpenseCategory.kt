package com.example.data.model

import androidx.compose.ui.graphics.Color
import com.example.ui.theme.chartColorCarPayment
import com.example.ui.theme.chartColorCreditCard
import com.example.ui.theme.chartColorDining
import com.example.ui.theme.chartColorGroceries
import com.example.ui.theme.chartColorHealth
import com.example.ui.theme.chartColorInsurance
import com.example.ui.theme.chartColorLoanPayment
import com.example.ui.theme.chartColorOther
import com.example.ui.theme.chartColorRent
import com.example.ui.theme.chartColorShopping
import com.example.ui.theme.chartColorSubscriptions
import com.example.ui.theme.chartColorTransport
import com.example.ui.theme.chartColorTravel
import com.example.ui.theme.chartColorUtilities
import com.example.ui.theme.incomeGreen

/**
 * Declaration order sets the order of entries and of both filtered lists. isIncomeCategory
 * defaults to false, so a new constant counts as an expense unless it is marked.
 */
enum class ExpenseCategory(val displayName: String, val color: Color, val isIncomeCategory: Boolean = false) {
    // Expense Categories
    RENT_HOUSING("Rent & Housing", chartColorRent),
    CAR_PAYMENT("Car Payment", chartColorCarPayment),
    INSURANCE("Insurance", chartColorInsurance),
    LOAN_PAYMENT("Loan Payment", chartColorLoanPayment),
    UTILITIES("Utilities", chartColorUtilities),
    SUBSCRIPTIONS("Subscriptions", chartColorSubscriptions),
    CREDIT_CARD_PAYMENT("Credit Card Payment", chartColorCreditCard),
    GROCERIES("Groceries", chartColorGroceries),
    DINING("Dining Out", chartColorDining),
    TRANSPORT("Transport", chartColorTransport),
    TRAVEL("Travel & Flights", chartColorTravel),
    SHOPPING("Shopping", chartColorShopping),
    HEALTH("Health & Wellness", chartColorHealth),
    OTHER("Other", chartColorOther),

    // Income Categories
    PAYCHECK("Paycheck", incomeGreen, isIncomeCategory = true),
    SIDE_INCOME("Side Income", Color(0xFF0D9488), isIncomeCategory = true);

    companion object {
        /**
         * Both lists are rebuilt from entries on every call. Each constant falls into exactly one
         * of them.
         */
        fun expenseCategories() = entries.filter { !it.isIncomeCategory }
        fun incomeCategories() = entries.filter { it.isIncomeCategory }
    }
}
