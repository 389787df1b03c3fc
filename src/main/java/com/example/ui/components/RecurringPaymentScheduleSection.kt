package com.example.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.model.RecurrenceFrequency
import com.example.util.AppDate
import java.util.Calendar

/**
 * The next due date of a recurring item with the rule it implies and the dates that follow. The
 * date row asks the caller for the picker through onPickDate; the quick chips move the date to the
 * next matching weekday (weekly rules) or day of the month (monthly rules) through onDateChange.
 */
@Composable
fun RecurringPaymentScheduleSection(
    frequency: RecurrenceFrequency,
    nextDueEpochDay: Long,
    onDateChange: (Long) -> Unit,
    onPickDate: () -> Unit,
    label: String
) {
    val today = AppDate.todayEpochDay()
    // Each option is already resolved to its next date on or after today, so a chip is selected
    // exactly when it matches the current date.
    val quickDates: List<Pair<String, Long>> = when (frequency) {
        RecurrenceFrequency.WEEKLY, RecurrenceFrequency.BIWEEKLY ->
            (Calendar.SUNDAY..Calendar.SATURDAY).map { dayOfWeek ->
                val date = AppDate.nextWeeklyPaymentDate(dayOfWeek, today)
                AppDate.weekdayShort(date) to date
            }
        RecurrenceFrequency.MONTHLY ->
            listOf(1, 15).map { day -> AppDate.ordinalDay(day) to AppDate.nextMonthlyPaymentDate(day, today) }
        RecurrenceFrequency.YEARLY -> emptyList()
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        DateSelectorRow(label, nextDueEpochDay, onPickDate)
        if (quickDates.isNotEmpty()) {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                quickDates.forEach { (chipLabel, date) ->
                    FilterChip(
                        selected = date == nextDueEpochDay,
                        onClick = { onDateChange(date) },
                        label = { Text(chipLabel) }
                    )
                }
            }
        }
        Text(
            AppDate.describeRecurringSchedule(frequency, nextDueEpochDay),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface
        )
        Text(
            "Upcoming: " + AppDate.upcomingPaymentDates(frequency, nextDueEpochDay)
                .joinToString(", ") { AppDate.formatShort(it) },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
