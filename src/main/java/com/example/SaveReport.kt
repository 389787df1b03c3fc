package com.example

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.ui.viewmodel.FinanceViewModel
import com.example.ui.viewmodel.ReportFormat
import com.example.ui.viewmodel.ReportRange
import java.io.File

/**
 * Builds the report, then asks the launcher for a destination named after the file.
 */
private suspend fun saveReport(
    viewModel: FinanceViewModel,
    format: ReportFormat,
    range: ReportRange,
    launcher: ManagedActivityResultLauncher<String, Uri>,
    pendingSaveReportFile: MutableState<File?>
) {
    val file = viewModel.generateReportFile(format, range)
    if (file != null) {
        // Kept in state before launching, so the generated file is still reachable once the
        // launcher returns the chosen Uri.
        pendingSaveReportFile.value = file
        launcher.launch(file.name)
    } else {
        viewModel.postStatus("Failed to generate report")
    }
}
