/*
 * Lists the report ranges, each with a display label.
 */
package com.example.ui.viewmodel

enum class ReportRange(val label: String) { THIS_MONTH("This Month"), LAST_30_DAYS("Last 30 Days"), ALL_TIME("All Time") }
