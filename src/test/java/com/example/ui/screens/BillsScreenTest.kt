package com.example.ui.screens

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.AppUiTest
import com.example.data.local.RecurringBillEntity
import com.example.data.model.CheckingAccount
import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType
import com.example.util.AppDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h1600dp")
class BillsScreenTest : AppUiTest() {

    private val today = AppDate.todayEpochDay()

    private fun openBills(vararg bills: RecurringBillEntity) {
        seed {
            saveCheckingAccount(CheckingAccount(accountName = "Main Checking", isOnboarded = true))
            bills.forEach { saveRecurringBill(it) }
        }
        launchApp()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("nav_bills").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("nav_bills").performClick()
        waitForText("Recurring Bills")
    }

    private fun storedBills() = repository().recurringBills.now()

    private fun waitForStored(predicate: (List<RecurringBillEntity>) -> Boolean) =
        compose.waitUntil(10_000) { predicate(storedBills()) }

    @Test
    fun addingABillStoresEveryFieldAndListsIt() {
        openBills()
        compose.onNodeWithTag("add_bill_button").performClick()
        compose.onNodeWithTag("bill_name_input").performTextInput("Internet")
        compose.onNodeWithTag("bill_amount_input").performTextInput("64.99")
        compose.onNodeWithText("Weekly").performClick()
        // A weekday other than today's, so the auto-pay bill is not due (and posted) at once.
        compose.onNodeWithText(AppDate.weekdayShort(today + 3)).performClick()
        compose.onNodeWithTag("bill_reminder_5").performClick()
        compose.onNodeWithTag("bill_autopay_switch").performClick()
        compose.onNodeWithTag("save_bill_button").performClick()

        waitForStored { it.isNotEmpty() }
        val bill = storedBills().single()
        assertEquals("Internet", bill.name)
        assertEquals(6_499L, bill.amountCents)
        assertEquals(TransactionType.EXPENSE, bill.type)
        assertEquals(RecurrenceFrequency.WEEKLY, bill.frequency)
        assertEquals(today + 3, bill.nextDueEpochDay)
        assertEquals(5, bill.reminderDaysBefore)
        assertTrue(bill.autoPay)
        assertTrue(bill.isActive)
        compose.onNodeWithTag("bill_card_${bill.id}").assertExists()
    }

    @Test
    fun anEmptyNameOrZeroAmountIsRefusedWithTheEditorsMessage() {
        openBills()
        compose.onNodeWithTag("add_bill_button").performClick()
        compose.onNodeWithTag("bill_amount_input").performTextInput("20")
        compose.onNodeWithTag("save_bill_button").performClick()
        compose.onNodeWithText("Enter a bill name.").assertExists()

        compose.onNodeWithTag("bill_name_input").performTextInput("Gym")
        compose.onNodeWithTag("bill_amount_input").performTextClearance()
        compose.onNodeWithTag("bill_amount_input").performTextInput("0")
        compose.onNodeWithTag("save_bill_button").performClick()
        compose.onNodeWithText("Enter a positive amount.").assertExists()
        compose.waitForIdle()
        assertTrue(storedBills().isEmpty())
    }

    @Test
    fun editMarkPaidPauseAndDeleteABill() {
        val due = today + 4
        openBills(RecurringBillEntity(name = "Water", amountCents = 3_000L, type = TransactionType.EXPENSE,
            category = ExpenseCategory.UTILITIES, frequency = RecurrenceFrequency.MONTHLY, nextDueEpochDay = due))
        val id = storedBills().single().id

        compose.onNodeWithText("Edit").performClick()
        compose.onNodeWithTag("bill_amount_input").performTextClearance()
        compose.onNodeWithTag("bill_amount_input").performTextInput("45")
        compose.onNodeWithTag("save_bill_button").performClick()
        waitForStored { it.single().amountCents == 4_500L }
        assertEquals(id, storedBills().single().id)

        compose.onNodeWithText("Mark Paid").performClick()
        waitForStored { it.single().nextDueEpochDay == AppDate.addMonths(due, 1) }
        val paid = repository().transactions.now().single()
        assertEquals("Water", paid.title)
        assertEquals(4_500L, paid.amountCents)

        compose.onNodeWithTag("bill_active_switch_$id").performClick()
        waitForStored { !it.single().isActive }
        compose.onNodeWithTag("bill_active_switch_$id").assertIsOff()

        compose.onNodeWithContentDescription("Delete Water").performClick()
        waitForStored { it.isEmpty() }
        waitForText("No recurring bills yet")
    }

    @Test
    fun remindersSwitchCancelsTheWorkAndTheTestButtonPostsANotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openBills(RecurringBillEntity(name = "Phone", amountCents = 5_500L, type = TransactionType.EXPENSE,
            category = ExpenseCategory.UTILITIES, frequency = RecurrenceFrequency.MONTHLY, nextDueEpochDay = today + 2))
        val work = WorkManager.getInstance(app)
        fun reminderWork() = work.getWorkInfosForUniqueWork("ledgerflow_daily_bill_reminders").get().single().state

        // The test reminder is posted under its own id, apart from the worker's per-bill ones.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        compose.onNodeWithTag("test_notification_button").performClick()
        compose.waitUntil(10_000) { notifications.getNotification(-1) != null }
        assertEquals("Phone", notifications.getNotification(-1).extras.getCharSequence("android.title").toString())

        assertEquals(WorkInfo.State.ENQUEUED, reminderWork())
        compose.onNodeWithTag("bill_reminders_switch").performClick()
        compose.waitUntil(10_000) { !repository().checkingAccount.now().notificationsEnabled }
        compose.waitUntil(10_000) { reminderWork() == WorkInfo.State.CANCELLED }
        compose.onNodeWithTag("bill_reminders_switch").assertIsOff()
        assertFalse(repository().checkingAccount.now().notificationsEnabled)
    }
}
