/*
 * Formats bill reminders into a title and a text, then posts them on one notification channel.
 * Both public posting methods pass through the private post. That method returns false before
 * building anything if the permission is missing or the user has turned off the app's
 * notifications. Otherwise it creates the channel and notifies. A bill's reminder uses the bill's
 * id as its notification id, so a new reminder for the same bill replaces the one already shown.
 * Test reminders share one fixed id in the same way.
 */
package com.example.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.data.local.RecurringBillEntity

/** Bill reminders on one notification channel. */
object NotificationHelper {

    private const val CHANNEL_ID = "bill_reminders"
    /**
     * One id for every test post, so each new sample replaces the one before it rather than
     * stacking up.
     */
    private const val TEST_NOTIFICATION_ID = -1

    /**
     * Creating a channel again with the same ID does not add a second one. On versions without
     * channels, the compat manager does nothing here.
     */
    fun ensureChannel(context: Context) {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Bill reminders", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /** Posts the reminder for one bill; false when notifications may not be posted. */
    fun postBillReminder(context: Context, bill: RecurringBillEntity, daysUntil: Long): Boolean {
        // For example, -3 gives "was due" plus the short due date, 0 gives "is due today", 1 gives
        // "is due tomorrow", and 5 gives "is due in 5 days".
        val due = when {
            daysUntil < 0L -> "was due ${AppDate.formatShort(bill.nextDueEpochDay)}"
            daysUntil == 0L -> "is due today"
            daysUntil == 1L -> "is due tomorrow"
            else -> "is due in $daysUntil days"
        }
        // The Long bill id is cut to an Int for the notification id, and the text begins with the
        // formatted amount.
        return post(context, bill.id.toInt(), bill.name, "${CurrencyFormat.formatCents(bill.amountCents)} $due")
    }

    /** Posts a sample reminder, for the given bill when there is one; false when not allowed. */
    fun postTestReminder(context: Context, bill: RecurringBillEntity?): Boolean {
        // With a bill, the sample shows its amount and due date under its name. Without one, a
        // fixed placeholder text is shown under "Test reminder".
        val text = bill?.let { "${CurrencyFormat.formatCents(it.amountCents)} due ${AppDate.formatShort(it.nextDueEpochDay)}" }
            ?: "Bill reminders will appear here"
        return post(context, TEST_NOTIFICATION_ID, bill?.name ?: "Test reminder", text)
    }

    private fun post(context: Context, id: Int, title: String, text: String): Boolean {
        // Before API 33 there is no runtime permission for notifications. From API 33 on,
        // POST_NOTIFICATIONS must be granted.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        val manager = NotificationManagerCompat.from(context)
        if (!granted || !manager.areNotificationsEnabled()) return false
        ensureChannel(context)
        // setAutoCancel removes the notification when the user taps it.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        // Posting with an id that is already showing updates that notification instead of adding a
        // new one.
        manager.notify(id, notification)
        return true
    }
}
