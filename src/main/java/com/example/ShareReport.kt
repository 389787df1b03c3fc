package com.example

import android.content.Context
import com.example.ui.viewmodel.FinanceViewModel
import com.example.ui.viewmodel.ReportFormat
import com.example.ui.viewmodel.ReportRange
import com.example.util.ReportExporter

/**
 * Builds the report file for the chosen format and range, then offers it through a share chooser;
 * a null file posts a failure status instead.
 */
private suspend fun shareReport(
    viewModel: FinanceViewModel,
    format: ReportFormat,
    range: ReportRange,
    context: Context
) {
    val file = viewModel.generateReportFile(format, range)
    if (file != null) {
        ReportExporter.shareFile(
            context = context,
            file = file,
            mimeType = format.mimeType,
            chooserTitle = "Share ${format.label}"
        )
    } else {
        viewModel.postStatus("Failed to generate report")
    }
}
