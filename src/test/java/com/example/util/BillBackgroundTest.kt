/*
 * Tests reminder notifications posted by BillReminderWorker, and auto-pay bills processed when the
 * app starts. Every seeded bill is a weekly $20.00 utility with a two-day reminder window. The
 * bills differ only in name, due day, type, active flag and auto-pay. The worker is enqueued on
 * WorkManager and polled until it succeeds. Posted notifications are read through Robolectric's
 * shadow NotificationManager.
 */
package com.example.util

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.AppUiTest
import com.example.data.local.RecurringBillEntity
import com.example.data.model.CheckingAccount
import com.example.data.model.ExpenseCategory
import com.example.data.model.RecurrenceFrequency
import com.example.data.model.TransactionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Bill reminders run by WorkManager (job 14) and auto-pay posted when the app starts (job 15). */
class BillBackgroundTest : AppUiTest() {

    private val today = AppDate.todayEpochDay()
    /**
     * A getter, so each read fetches the shadow of the app's current NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun bill(name: String, due: Long, type: TransactionType = TransactionType.EXPENSE, active: Boolean = true,
                     autoPay: Boolean = false) =
        RecurringBillEntity(name = name, amountCents = 2_000L, type = type, category = ExpenseCategory.UTILITIES,
            frequency = RecurrenceFrequency.WEEKLY, nextDueEpochDay = due, reminderDaysBefore = 2, isActive = active,
            autoPay = autoPay)

    @Before
    fun allowNotifications() {
        // The notification permission is granted before each test, so posting is not blocked for
        // lack of it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Enqueues one run of the worker and waits until WorkManager reports it done. */
    private fun runReminderWorker() {
        val request = OneTimeWorkRequest.Builder(BillReminderWorker::class.java).build()
        val work = WorkManager.getInstance(app)
        work.enqueue(request)
        val deadline = System.currentTimeMillis() + 10_000
        // Each turn idles the main looper so the work can move on. The loop fails if the worker
        // has not succeeded within 10 seconds.
        while (work.getWorkInfoById(request.id).get()?.state != WorkInfo.State.SUCCEEDED) {
            check(System.currentTimeMillis() < deadline) { "worker did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Returns each bill's name mapped to the id that saveRecurringBill gave it.
     */
    private fun seedReminderBills(notificationsOn: Boolean): Map<String, Long> = seed {
        saveCheckingAccount(CheckingAccount(isOnboarded = true, notificationsEnabled = notificationsOn))
        // Power is due in 2 days, inside the window, and Overdue card is already past due. Far
        // away is 3 days out, one past the window. Paycheck is income, and Paused gym is inactive.
        listOf(
            bill("Power", today + 2),
            bill("Overdue card", today - 1),
            bill("Far away", today + 3),
            bill("Paycheck", today, type = TransactionType.INCOME),
            bill("Paused gym", today, active = false)
        ).associate { it.name to saveRecurringBill(it) }
    }

    @Test
    fun theWorkerNotifiesActiveExpenseBillsInsideTheirWindow() {
        val ids = seedReminderBills(notificationsOn = true)
        runReminderWorker()
        val posted = notifications.allNotifications.map { it.extras.getCharSequence("android.title").toString() }
        assertEquals(setOf("Power", "Overdue card"), posted.toSet())
        assertEquals(2, posted.size)
        // The notification id is the bill's id, so Power's id finds its notification.
        assertNotNull(notifications.getNotification(ids.getValue("Power").toInt()))
    }

    @Test
    fun theWorkerPostsNothingWhenRemindersAreOff() {
        seedReminderBills(notificationsOn = false)
        runReminderWorker()
        // With notificationsEnabled false, even the bills inside their window produce no
        // notification.
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun aDueAutoPayBillIsPostedOnceAtStartAndItsDueDateAdvances() {
        seed {
            saveCheckingAccount(CheckingAccount(isOnboarded = true))
            saveRecurringBill(bill("Streaming", today - 3, autoPay = true))
            saveRecurringBill(bill("Manual rent", today - 3))
        }
        launchApp()
        // Only Streaming has auto-pay, so one item is processed and Manual rent is left alone.
        waitForText("Processed 1 scheduled auto-pay item(s) today")
        val posted = repository().transactions.now().single()
        assertEquals("Streaming", posted.title)
        // The posted transaction is dated on the missed due day, not on today.
        assertEquals(today - 3, posted.dateEpochDay)
        val bills = repository().recurringBills.now().associateBy { it.name }
        // One weekly step moves the due day from three days ago to four days ahead (−3 + 7 = +4).
        // The manual bill keeps its past due day.
        assertEquals(today + 4, bills.getValue("Streaming").nextDueEpochDay)
        assertEquals(today - 3, bills.getValue("Manual rent").nextDueEpochDay)
    }
}
