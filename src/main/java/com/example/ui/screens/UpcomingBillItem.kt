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
 * Dashboard list item for an upcoming recurring bill.
 */
private class UpcomingBillItem(
    private val items: List<RecurringBillEntity>,
    private val snapshot: FinancialDashboardSnapshot,
    private val onMarkBillPaid: (RecurringBillEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must come from this same list, or this throws.
        val item = items[index]
        // Positive for future dues, zero on the due day, negative once it has passed. For example,
        // due day 19005 with today 19003 gives 2, which falls to the dated label.
        val daysFromToday = item.nextDueEpochDay - snapshot.todayEpochDay
        // A past due date reads "Expected" here, not an overdue wording. Only 0 and 1 get relative
        // names; anything later shows the short date.
        val statusText = when {
            daysFromToday < 0 -> "Expected"
            daysFromToday == 0L -> "Today"
            daysFromToday == 1L -> "Tomorrow"
            else -> "Next ${AppDate.formatShort(item.nextDueEpochDay)}"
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
                // The weight gives the name column the leftover width, so the amount column keeps
                // its natural width at the end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.name,
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        text = "$statusText · ${item.frequency.label}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = Money.format(item.amountMinor, item.currency),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // Passes the entity captured for this index. The row changes nothing itself,
                    // so it only updates when new items arrive.
                    TextButton(onClick = { onMarkBillPaid(item) }) {
                        Text("Paid")
                    }
                }
            }
        }
    }
}
