/*
 * Drives one income schedule through its whole life on the income tab: it is created from the
 * "Side Income" template, logged once, paused and then deleted. The view model writes
 * asynchronously and the list redraws a moment later, so each step is followed by a wait on the
 * stored recurring rows. Before a card's controls are tapped, scrollListTo brings them into
 * composition.
 */
package com.example.ui.screens

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType
import com.example.util.AppDate
import org.junit.Assert.assertEquals
import org.junit.Test

class IncomeScreenTest : RecurringScreenTest() {

    @Test
    fun addLogPauseAndDeleteAnIncomeSchedule() {
        openTab("nav_income")
        scrollListTo(hasText("No recurring income scheduled"))

        // The template prefills the name, category and frequency.
        compose.onNodeWithText("Side Income").tap()
        // The amount is typed in dollars, so "250" is stored as 25_000 cents, as the amountCents
        // assertion checks.
        compose.onNodeWithTag("income_amount_input").performTextInput("250")
        compose.onNodeWithTag("save_income_button").performClick()
        waitForStored { it.isNotEmpty() }
        val income = stored().single()
        assertEquals("Side Income", income.name)
        assertEquals(25_000L, income.amountCents)
        assertEquals(TransactionType.INCOME, income.type)
        assertEquals(ExpenseCategory.SIDE_INCOME, income.category)
        assertEquals(RecurrenceFrequency.MONTHLY, income.frequency)
        scrollListTo(hasTestTag("bill_card_${income.id}"))
        // The card shows the account that openTab seeded, "Main Checking".
        waitForText("Main Checking")

        scrollListTo(hasText("Log Pay"))
        compose.onNodeWithText("Log Pay").tap()
        // Logging one pay moves the due day forward by one month, which follows the MONTHLY
        // frequency. It also posts a single transaction of type INCOME.
        waitForStored { it.single().nextDueEpochDay == AppDate.addMonths(income.nextDueEpochDay, 1) }
        assertEquals(TransactionType.INCOME, repository().transactions.now().single().type)

        scrollListTo(hasTestTag("bill_active_switch_${income.id}"))
        compose.onNodeWithTag("bill_active_switch_${income.id}").tap()
        waitForStored { !it.single().isActive }
        // Once the switch turns off the only schedule, the summary counts zero active ones.
        scrollListTo(hasText("0 active"))

        scrollListTo(hasContentDescription("Delete Side Income"))
        compose.onNodeWithContentDescription("Delete Side Income").tap()
        waitForStored { it.isEmpty() }
    }
}
