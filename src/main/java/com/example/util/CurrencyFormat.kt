/*
 * Formats amounts held as whole cents into US dollar strings and parses typed dollar text back
 * into cents. Formatting applies the sign itself, taking it off the amount first, and parsing
 * strips commas and dollar signs before reading a Double.
 */
package com.example.util

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

object CurrencyFormat {

    fun formatCents(cents: Long, includePlusSign: Boolean = false): String {
        // The sign is removed before formatting and added back as a prefix, so -1250 cents prints
        // as "-$12.50".
        val dollars = abs(cents) / 100.0
        val base = NumberFormat.getCurrencyInstance(Locale.US).format(dollars)
        return when {
            cents < 0 -> "-$base"
            includePlusSign && cents > 0 -> "+$base"
            else -> base
        }
    }

    fun formatCompactCents(cents: Long, includePlusSign: Boolean = false): String {
        val dollars = abs(cents) / 100.0
        val sign = when {
            cents < 0 -> "-"
            includePlusSign && cents > 0 -> "+"
            else -> ""
        }
        return when {
            // At or above 1,000 dollars one decimal of thousands is shown, so 123456 cents gives
            // "$1.2k"; below that the amount is rounded to whole dollars.
            dollars >= 1_000 -> String.format(Locale.US, "%s$%.1fk", sign, dollars / 1_000)
            else -> String.format(Locale.US, "%s$%.0f", sign, dollars)
        }
    }

    fun parseDollarsToCents(input: String): Long? {
        val cleaned = input.replace(",", "").replace("$", "").trim()
        val value = cleaned.toDoubleOrNull() ?: return null
        if (value < 0) return null
        return kotlin.math.round(value * 100).toLong()
    }

    fun parseSignedDollarsToCents(input: String): Long? {
        val cleaned = input
            .replace(",", "")
            .replace("$", "")
            .replace(" ", "")
            .trim()
        if (cleaned.isEmpty()) return null
        val normalizedSign = cleaned.replace('\u2212', '-')
        val value = normalizedSign.toDoubleOrNull() ?: return null
        if (value.isNaN() || value.isInfinite()) return null
        return kotlin.math.round(value * 100).toLong()
    }

    fun resolveSignedDollarsToCents(input: String, isNegativeToggle: Boolean): Long? {
        if (input.isBlank()) return 0L

        val parsed = parseSignedDollarsToCents(input) ?: return null
        if (parsed == 0L) return 0L

        // The toggle only flips positive values, so typed "12.50" becomes -1250 while an already
        // negative entry keeps its sign; blank input yields 0 rather than null.
        if (isNegativeToggle && parsed > 0L) return -parsed
        return parsed
    }
}
