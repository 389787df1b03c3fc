package com.example.ui.screens

/**
 * label holds display text; reordering constants changes their ordinal and entries order.
 */
private enum class LedgerHorizon(val label: String) {
    TODAY("Today"),
    SEVEN_DAYS("7 Days"),
    ONE_MONTH("1 Month"),
    THREE_MONTHS("3 Months"),
    ONE_YEAR("1 Year"),
    FIVE_YEARS("5 Years"),
    CUSTOM("Custom End")
}
