package com.example.util

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules the bill-reminder check: a periodic [BillReminderWorker] that runs
 * every 12 hours so notifications surface without the app being open.
 */
object BillReminderScheduler {

    private const val UNIQUE_WORK_NAME = "ledgerflow_daily_bill_reminders"

    fun scheduleDailyCheck(context: Context) {
        NotificationHelper.ensureChannel(context)
        // The work runs every 12 hours, so a bill inside its window can be notified on each run.
        val request = PeriodicWorkRequest.Builder(BillReminderWorker::class.java, 12, TimeUnit.HOURS).build()
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE, // keep the latest definition, but don't duplicate
            request,
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(UNIQUE_WORK_NAME)
    }
}
