package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.local.RecurringBillEntity
import com.example.domain.FinancialDashboardSnapshot
import com.example.util.AppDate

/**
 * Dashboard list item for a bill that is due or overdue.
 */
private class OverdueBillItem(
    private val items: List<RecurringBillEntity>,
    private val snapshot: FinancialDashboardSnapshot,
    private val onMarkBillPaid: (RecurringBillEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must come from this same list, or this throws.
        val item = items[index]
        // Negative once the due day has passed, zero on it. For example, due day 19000 with today
        // 19003 gives -3, which shows "Overdue" in the error colour.
        val daysFromToday = item.nextDueEpochDay - snapshot.todayEpochDay
        // Same thresholds as the upcoming item with "Due" wording. Dates two or more days ahead
        // show the short date.
        val statusText = when {
            daysFromToday < 0 -> "Overdue"
            daysFromToday == 0L -> "Due today"
            daysFromToday == 1L -> "Due tomorrow"
            else -> "Due ${AppDate.formatShort(item.nextDueEpochDay)}"
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp,
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                CategoryIcon(item.category, size = 38.dp)
                // The weight gives the text column the leftover width, keeping the amount and
                // button at the end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.name,
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        text = "$statusText · ${item.frequency.label}",
                        style = MaterialTheme.typography.bodySmall,
                        color = if (daysFromToday < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = Money.format(item.amountMinor, item.currency),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // Hands back the whole entity. The row does not change its own state.
                    TextButton(onClick = { onMarkBillPaid(item) }) {
                        Text("Paid")
                    }
                }
            }
        }
    }
}
