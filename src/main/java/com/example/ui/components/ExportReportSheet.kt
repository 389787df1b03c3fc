package com.example.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.viewmodel.ReportFormat
import com.example.ui.viewmodel.ReportRange

/**
 * Picks a report format and date range. Share hands both to onShare, Save to
 * onProceedSave; generating, sharing and saving the file is the caller's work.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportReportSheet(
    onDismiss: () -> Unit,
    onShare: (format: ReportFormat, range: ReportRange) -> Unit,
    onProceedSave: (format: ReportFormat, range: ReportRange) -> Unit
) {
    var format by remember { mutableStateOf(ReportFormat.PDF) }
    var range by remember { mutableStateOf(ReportRange.THIS_MONTH) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Export Report", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)

            Text("Format", style = MaterialTheme.typography.labelMedium)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                ReportFormat.entries.forEach { option ->
                    FilterChip(
                        selected = format == option,
                        onClick = { format = option },
                        label = { Text(option.label) },
                        modifier = Modifier.testTag("export_format_${option.name}")
                    )
                }
            }

            Text("Date Range", style = MaterialTheme.typography.labelMedium)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                ReportRange.entries.forEach { option ->
                    FilterChip(
                        selected = range == option,
                        onClick = { range = option },
                        label = { Text(option.label) },
                        modifier = Modifier.testTag("export_range_${option.name}")
                    )
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                OutlinedButton(
                    onClick = { onProceedSave(format, range) },
                    modifier = Modifier
                        .weight(1f)
                        .testTag("export_save_button")
                ) { Text("Save to Device") }
                Button(
                    onClick = { onShare(format, range) },
                    modifier = Modifier
                        .weight(1f)
                        .testTag("export_share_button")
                ) { Text("Share") }
            }
        }
    }
}
