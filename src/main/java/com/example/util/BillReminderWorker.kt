/*
 * Posts a notification for each active expense bill that is due within its reminder window, but
 * only when the account's notification setting is on. It reads the current preferences once, loads
 * active recurring bills, compares each bill's next due day with today's epoch-day, and reports
 * success on every path.
 */
package com.example.util

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.data.local.FinanceDatabase
import com.example.data.model.TransactionType
import com.example.data.repository.AccountPreferencesRepository
import kotlinx.coroutines.flow.first

/**
 * Background worker that, when notifications are enabled, posts a notification for
 * each active recurring expense bill whose next due date falls within its
 * configured reminder window.
 */
class BillReminderWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val repository = AccountPreferencesRepository(
            applicationContext,
        )
        val account = repository.checkingAccountFlow.first()
        if (!account.notificationsEnabled) return Result.success()

        val dao = FinanceDatabase.getInstance(applicationContext).financeDao()
        val activeBills = dao.getActiveRecurringBillsOnce()
        val today = AppDate.todayEpochDay()

        activeBills
            .filter { it.type == TransactionType.EXPENSE }
            .forEach { bill ->
                val daysUntil = bill.nextDueEpochDay - today
                // Overdue bills give a negative daysUntil and still pass, so they get a reminder
                // again on each run.
                if (daysUntil <= bill.reminderDaysBefore) {
                    NotificationHelper.postBillReminder(applicationContext, bill, daysUntil)
                }
            }
        return Result.success()
    }
}
