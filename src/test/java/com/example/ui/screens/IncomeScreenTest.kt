package com.example.ui.screens

import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.AppUiTest
import com.example.data.local.RecurringBillEntity
import com.example.data.model.CheckingAccount
import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType
import com.example.util.AppDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h1600dp")
class IncomeScreenTest : AppUiTest() {

    private fun storedIncome() = repository().recurringBills.now()

    private fun waitForStored(predicate: (List<RecurringBillEntity>) -> Boolean) =
        compose.waitUntil(10_000) { predicate(storedIncome()) }

    @Test
    fun addLogPauseAndDeleteAnIncomeSchedule() {
        seed { saveCheckingAccount(CheckingAccount(accountName = "Main Checking", isOnboarded = true)) }
        launchApp()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("nav_income").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("nav_income").performClick()
        compose.onNodeWithText("No recurring income scheduled").assertExists()

        // The template prefills the name, category and frequency.
        compose.onNodeWithText("Side Income").performClick()
        compose.onNodeWithTag("income_amount_input").performTextInput("250")
        compose.onNodeWithTag("save_income_button").performClick()
        waitForStored { it.isNotEmpty() }
        val income = storedIncome().single()
        assertEquals("Side Income", income.name)
        assertEquals(25_000L, income.amountCents)
        assertEquals(TransactionType.INCOME, income.type)
        assertEquals(ExpenseCategory.SIDE_INCOME, income.category)
        assertEquals(RecurrenceFrequency.MONTHLY, income.frequency)
        waitForText("Main Checking")

        compose.onNodeWithText("Log Pay").performClick()
        waitForStored { it.single().nextDueEpochDay == AppDate.addMonths(income.nextDueEpochDay, 1) }
        assertEquals(TransactionType.INCOME, repository().transactions.now().single().type)

        compose.onNodeWithTag("bill_active_switch_${income.id}").performClick()
        waitForStored { !it.single().isActive }
        compose.onNodeWithText("0 active").assertExists()

        compose.onNodeWithContentDescription("Delete Side Income").performClick()
        waitForStored { it.isEmpty() }
    }
}
