/*
 * Checks the dashboard on a tall window of 411 by 891 dp. It reads on-screen text through
 * semantics and, for the forecast, reads the view model's own snapshot so expected values need not
 * be recomputed. One test unlocks with a passcode, pays a due bill, and follows each quick action
 * and back again. The other switches forecast horizons and picks a custom end date.
 */
package com.example.ui.screens

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso
import com.example.AppUiTest
import com.example.data.local.RecurringBillEntity
import com.example.data.model.CheckingAccount
import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType
import com.example.ui.viewmodel.AppScreenState
import com.example.ui.viewmodel.FinanceViewModel
import com.example.util.AppDate
import com.example.util.CurrencyFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h891dp")
class DashboardScreenTest : AppUiTest() {
    private val today = AppDate.todayEpochDay()

    private fun bill(name: String, cents: Long, type: TransactionType, category: ExpenseCategory, frequency: RecurrenceFrequency, due: Long) =
        RecurringBillEntity(name = name, amountCents = cents, type = type, category = category, frequency = frequency, nextDueEpochDay = due)

    /**
     * Joins every text part of the tagged node, so a check compares the whole string shown.
     */
    private fun textOf(tag: String) =
        compose.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString { it.text }

    private fun scrollTo(tag: String) = compose.onNodeWithTag("dashboard_list").performScrollToNode(hasTestTag(tag))

    /** Taps a dashboard control, checks its target opened, and goes back to the dashboard. */
    private fun opens(control: String, target: String) {
        scrollTo(control)
        compose.onNodeWithTag(control).performClick()
        waitForTag(target)
        Espresso.pressBack()
        waitForTag(target, present = false)
        waitForTag("dashboard_list")
    }

    @Test
    fun dashboardShowsTheStoredAccountPaysADueBillAndOpensItsQuickActions() {
        seed {
            saveCheckingAccount(CheckingAccount(accountName = "Home Checking", startingBalanceCents = 123_456L, isOnboarded = true))
            // With a passcode set, the app opens on the passcode screen, so the code must be typed
            // before the dashboard shows.
            setPasscode("1357")
            saveRecurringBill(bill("Water Bill", 4_500L, TransactionType.EXPENSE, ExpenseCategory.UTILITIES, RecurrenceFrequency.MONTHLY, today))
            saveRecurringBill(bill("Gym", 3_000L, TransactionType.EXPENSE, ExpenseCategory.HEALTH, RecurrenceFrequency.MONTHLY, today + 10))
        }
        launchApp()
        waitForTag("passcode_input")
        compose.onNodeWithTag("passcode_input").performTextInput("1357")
        waitForText("Home Checking")
        // 123,456 cents shows as $1,234.56.
        compose.onNodeWithTag("checking_balance").assertTextEquals("$1,234.56")
        compose.onNodeWithTag("dashboard_list").performScrollToNode(hasText("Gym"))

        // seed's block can also read the current rows, here to find the bill's id for its tag.
        val water = seed { recurringBills.now() }.single { it.name == "Water Bill" }
        // Water Bill is due today, so the dashboard gives it a paid button.
        scrollTo("due_bill_paid_${water.id}")
        compose.onNodeWithTag("due_bill_paid_${water.id}").performClick()
        // The bill leaves the due list, its amount is posted and the balance drops by it.
        waitForTag("due_bill_paid_${water.id}", present = false)
        scrollTo("checking_balance")
        // The balance falls from 123,456 to 123,456 - 4,500 = 118,956 cents, shown as $1,189.56.
        eventually { textOf("checking_balance") == "$1,189.56" }
        // Paying moves the monthly bill's due day a month on and posts exactly one entry of 4,500
        // cents.
        assertEquals(AppDate.addMonths(today, 1), seed { recurringBills.now() }.single { it.name == "Water Bill" }.nextDueEpochDay)
        assertEquals(listOf(4_500L), seed { transactions.now() }.filter { it.title == "Water Bill" }.map { it.amountCents })

        opens("quick_export", "export_save_button")
        opens("quick_settings", "settings_name_input")
        opens("quick_expense", "tx_title_input")
        opens("quick_receipt", "pick_receipt_photo_button")
        // Car Payment is not seeded, yet tapping it opens the entry form with that title filled
        // in.
        compose.onNodeWithTag("dashboard_list").performScrollToNode(hasText("Car Payment"))
        compose.onNodeWithText("Car Payment").performClick()
        waitForTag("tx_title_input")
        compose.onNodeWithTag("tx_title_input").assertTextContains("Car Payment")
        Espresso.pressBack()
        waitForTag("dashboard_list")

        // Add Bill (quick_bill) is followed in BillsScreenTest: on this tall window a dialog with a text
        // field never lets Compose go idle under Robolectric.
        scrollTo("quick_lock")
        compose.onNodeWithTag("quick_lock").performClick()
        waitForTag("passcode_input")
    }

    @Test
    fun horizonChipsAndAPickedDateChangeTheForecastShown() {
        seed {
            saveCheckingAccount(CheckingAccount(startingBalanceCents = 100_000L, isOnboarded = true))
            saveRecurringBill(bill("Paycheck", 50_000L, TransactionType.INCOME, ExpenseCategory.PAYCHECK, RecurrenceFrequency.WEEKLY, today + 2))
        }
        val scenario = launchApp()
        waitForTag("forecast_end_date")
        lateinit var model: FinanceViewModel
        scenario.onActivity { model = ViewModelProvider(it)[FinanceViewModel::class.java] }
        // The snapshot is read only after the forecast is on screen; the cast requires the state
        // to be Ready at that point.
        val snapshot = (model.screenState.value as AppScreenState.Ready).data.snapshot
        // One month is the starting horizon.
        compose.onNodeWithTag("forecast_end_date").assertTextContains(AppDate.formatFull(snapshot.monthlyForecast.endEpochDay), substring = true)

        compose.onNodeWithTag("horizon_three_months").performClick()
        val threeMonths = snapshot.threeMonthsForecast
        eventually { AppDate.formatFull(threeMonths.endEpochDay) in textOf("forecast_end_date") }
        // The three-month end balance on screen equals the snapshot's balance, formatted as
        // currency.
        compose.onNodeWithTag("forecast_end_balance").assertTextEquals(CurrencyFormat.formatCents(threeMonths.projectedEndBalanceCents))

        // The picker opens on the month a month from now; the 28th of that month becomes the end.
        compose.onNodeWithTag("horizon_custom").performClick()
        // The node whose label contains " 28, " is that day in the dialog's month grid, and
        // confirming makes it the forecast's end.
        compose.onNode(hasText(" 28, ", substring = true) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithTag("date_picker_confirm").performClick()
        // The expected end date is the 28th of the month that today + 30 falls in.
        val picked = AppDate.of(AppDate.yearOf(today + 30), AppDate.monthOf(today + 30), 28)
        eventually { AppDate.formatFull(picked) in textOf("forecast_end_date") }
    }
}
