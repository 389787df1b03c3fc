/*
 * Forecast time ranges, each with a label; CUSTOM's label asks for a date.
 */
package com.example.data.model

enum class ForecastHorizon(val label: String) {
    NEXT_WEEK("7 Days"),
    NEXT_MONTH("1 Month"),
    THREE_MONTHS("3 Months"),
    CUSTOM("Pick Date")
}
