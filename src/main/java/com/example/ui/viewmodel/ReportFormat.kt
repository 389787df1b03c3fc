/*
 * Each report format carries a display label, MIME type and file extension.
 */
package com.example.ui.viewmodel

enum class ReportFormat(val label: String, val mimeType: String, val extension: String) {
    PDF("PDF Report", "application/pdf", "pdf"),
    CSV("CSV Spreadsheet", "text/csv", "csv")
}
