/*
 * Covers the recurring bills tab through helpers from RecurringScreenTest, which here open a tab,
 * optionally with a seeded bill, and read the stored bills. The tests add a bill from the
 * dashboard and check the editor's refusals. They also walk one bill through editing, paying,
 * pausing and deleting. The last test checks that the reminders switch cancels the daily reminder
 * work and that the test button posts a notification.
 */
package com.example.ui.screens

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.data.local.RecurringBillEntity
import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType
import com.example.util.AppDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BillsScreenTest : RecurringScreenTest() {

    private val today = AppDate.todayEpochDay()

    @Test
    fun addingABillFromTheDashboardStoresEveryFieldAndListsIt() {
        // The dashboard's Add Bill quick action opens the bills tab with the editor.
        openTab("nav_dashboard")
        scrollListTo(hasTestTag("quick_bill"))
        compose.onNodeWithTag("quick_bill").tap()
        waitForText("Recurring Bills")
        compose.onNodeWithTag("bill_name_input").performTextInput("Internet")
        // 64.99 is stored as 6,499 cents.
        compose.onNodeWithTag("bill_amount_input").performTextInput("64.99")
        compose.onNodeWithText("Weekly").tap()
        // A weekday other than today's, so the auto-pay bill is not due (and posted) at once.
        compose.onNodeWithText(AppDate.weekdayShort(today + 3)).tap()
        // The reminder chip for 5 days before and the auto-pay switch are both turned on, and both
        // are read back below.
        compose.onNodeWithTag("bill_reminder_5").tap()
        compose.onNodeWithTag("bill_autopay_switch").tap()
        compose.onNodeWithTag("save_bill_button").performClick()

        waitForStored { it.isNotEmpty() }
        val bill = stored().single()
        assertEquals("Internet", bill.name)
        assertEquals(6_499L, bill.amountCents)
        assertEquals(TransactionType.EXPENSE, bill.type)
        assertEquals(RecurrenceFrequency.WEEKLY, bill.frequency)
        // Picking the weekday three days ahead makes the first due day today + 3.
        assertEquals(today + 3, bill.nextDueEpochDay)
        assertEquals(5, bill.reminderDaysBefore)
        assertTrue(bill.autoPay)
        assertTrue(bill.isActive)
        // Cards are tagged with the stored id, so the new bill's card is found through the id read
        // back.
        scrollListTo(hasTestTag("bill_card_${bill.id}"))
        compose.onNodeWithTag("bill_card_${bill.id}").assertExists()
        // The dashboard lists it among its bills.
        compose.onNodeWithTag("nav_dashboard").performClick()
        scrollListTo(hasText("Internet"))
    }

    @Test
    fun anEmptyNameOrZeroAmountIsRefusedWithTheEditorsMessage() {
        openTab("nav_bills")
        waitForText("Recurring Bills")
        compose.onNodeWithTag("add_bill_button").tap()
        compose.onNodeWithTag("bill_amount_input").performTextInput("20")
        compose.onNodeWithTag("save_bill_button").performClick()
        // The empty name is caught first, even when the amount is valid.
        compose.onNodeWithText("Enter a bill name.").assertExists()

        compose.onNodeWithTag("bill_name_input").performTextInput("Gym")
        // The field is cleared first so 0 replaces 20 instead of being appended to it.
        compose.onNodeWithTag("bill_amount_input").performTextClearance()
        compose.onNodeWithTag("bill_amount_input").performTextInput("0")
        compose.onNodeWithTag("save_bill_button").performClick()
        compose.onNodeWithText("Enter a positive amount.").assertExists()
        // Waiting for idle lets any save work settle, so the empty store shows that nothing was
        // saved.
        compose.waitForIdle()
        assertTrue(stored().isEmpty())
    }

    @Test
    fun editMarkPaidPauseAndDeleteABill() {
        val due = today + 4
        openTab("nav_bills", RecurringBillEntity(name = "Water", amountCents = 3_000L, type = TransactionType.EXPENSE,
            category = ExpenseCategory.UTILITIES, frequency = RecurrenceFrequency.MONTHLY, nextDueEpochDay = due))
        // The seeded bill's id is read from storage so its card, switch and delete controls can be
        // found by tag.
        val id = stored().single().id
        scrollListTo(hasTestTag("bill_card_$id"))

        compose.onNodeWithText("Edit").tap()
        compose.onNodeWithTag("bill_amount_input").performTextClearance()
        compose.onNodeWithTag("bill_amount_input").performTextInput("45")
        compose.onNodeWithTag("save_bill_button").performClick()
        // Editing updates the amount to 4,500 cents and keeps the same id.
        waitForStored { it.single().amountCents == 4_500L }
        assertEquals(id, stored().single().id)

        scrollListTo(hasText("Mark Paid"))
        compose.onNodeWithText("Mark Paid").tap()
        // Marking the monthly bill paid moves its due day one month on. It also posts one
        // transaction with the bill's name and its edited amount of 4,500.
        waitForStored { it.single().nextDueEpochDay == AppDate.addMonths(due, 1) }
        val paid = repository().transactions.now().single()
        assertEquals("Water", paid.title)
        assertEquals(4_500L, paid.amountCents)

        scrollListTo(hasTestTag("bill_active_switch_$id"))
        compose.onNodeWithTag("bill_active_switch_$id").tap()
        // Pausing is checked in storage and on the switch, which must show as off.
        waitForStored { !it.single().isActive }
        waitForNode(hasTestTag("bill_active_switch_$id") and isOff())

        scrollListTo(hasContentDescription("Delete Water"))
        compose.onNodeWithContentDescription("Delete Water").tap()
        // Deleting the only bill empties storage and shows the empty-list message.
        waitForStored { it.isEmpty() }
        waitForText("No recurring bills yet")
    }

    @Test
    fun remindersSwitchCancelsTheWorkAndTheTestButtonPostsANotification() {
        // Granting POST_NOTIFICATIONS lets the app post. The daily reminder work runs as unique
        // work under the name queried below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openTab("nav_bills", RecurringBillEntity(name = "Phone", amountCents = 5_500L, type = TransactionType.EXPENSE,
            category = ExpenseCategory.UTILITIES, frequency = RecurrenceFrequency.MONTHLY, nextDueEpochDay = today + 2))
        val work = WorkManager.getInstance(app)
        fun reminderWork() = work.getWorkInfosForUniqueWork("ledgerflow_daily_bill_reminders").get().single().state

        // The test reminder is posted under its own id, apart from the worker's per-bill ones.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        compose.onNodeWithTag("test_notification_button").tap()
        waitForText("Test reminder sent to notifications")
        // The test reminder carries the seeded bill's name, Phone, as its title.
        eventually { notifications.getNotification(-1) != null }
        assertEquals("Phone", notifications.getNotification(-1).extras.getCharSequence("android.title").toString())

        // The reminder work starts out enqueued. Turning the switch off clears
        // notificationsEnabled and moves that work to CANCELLED.
        assertEquals(WorkInfo.State.ENQUEUED, reminderWork())
        compose.onNodeWithTag("bill_reminders_switch").tap()
        waitForText("Bill reminders paused")
        eventually { !repository().checkingAccount.now().notificationsEnabled }
        eventually { reminderWork() == WorkInfo.State.CANCELLED }
        waitForNode(hasTestTag("bill_reminders_switch") and isOff())
    }
}
