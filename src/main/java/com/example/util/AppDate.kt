/*
 * Converts civil dates to and from epoch-day counts, shifts them by months and years, formats them
 * as US-English text and derives recurring payment dates. Every conversion goes through a UTC
 * Calendar: of builds a day number, toCalendar turns one back into UTC midnight, and the getters,
 * month bounds and formatters all read that Calendar. Each call creates its own Calendar and
 * formatter, so no state is shared between calls.
 */
package com.example.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Date helpers operating on epoch-DAY longs (days since 1970-01-01).
 * Epoch-days are anchored to UTC so calendar math does not depend on the device timezone.
 */
object AppDate {

    private const val MILLIS_PER_DAY = 86_400_000L

    fun todayEpochDay(): Long {
        val now = Calendar.getInstance()
        // Reads the date in the device's default timezone, then re-anchors it at UTC midnight, so
        // late local evenings still yield the local calendar day.
        return of(now[Calendar.YEAR], now[Calendar.MONTH] + 1, now[Calendar.DAY_OF_MONTH])
    }

    /** Build an epoch-day for a given civil (year, month 1..12, day 1..31) date. */
    fun of(year: Int, month1Based: Int, dayOfMonth: Int): Long {
        // clear() drops the current time and leftover fields so only the given date counts; the
        // month becomes Calendar's 0-based value, and a lenient Calendar rolls day 32 of January
        // into February.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month1Based - 1)
            set(Calendar.DAY_OF_MONTH, dayOfMonth)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // UTC midnight is an exact multiple of a day, so this division leaves no remainder; the
        // day after the epoch gives 1.
        return cal.timeInMillis / MILLIS_PER_DAY
    }

    fun toCalendar(epochDay: Long): Calendar =
        Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            timeInMillis = epochDay * MILLIS_PER_DAY
        }

    fun yearOf(epochDay: Long): Int = toCalendar(epochDay)[Calendar.YEAR]
    fun monthOf(epochDay: Long): Int = toCalendar(epochDay)[Calendar.MONTH] + 1 // 1..12
    fun dayOfMonthOf(epochDay: Long): Int = toCalendar(epochDay)[Calendar.DAY_OF_MONTH]

    fun daysInMonth(year: Int, month1Based: Int): Int {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month1Based - 1)
            set(Calendar.DAY_OF_MONTH, 1)
        }
        // getActualMaximum accounts for leap years, so February gives 29 in a leap year and 28
        // otherwise.
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    fun startOfMonth(epochDay: Long): Long = of(yearOf(epochDay), monthOf(epochDay), 1)

    fun endOfMonth(epochDay: Long): Long {
        val y = yearOf(epochDay)
        val m = monthOf(epochDay)
        return of(y, m, daysInMonth(y, m))
    }

    fun firstOfNextMonth(epochDay: Long): Long {
        val start = startOfMonth(epochDay)
        // Adding a month from day 1 never needs clamping, so this lands on the next month's first
        // day, December rolling into January of the next year.
        val cal = toCalendar(start).apply { add(Calendar.MONTH, 1) }
        return cal.timeInMillis / MILLIS_PER_DAY
    }

    /** Add n months (n may be negative) to a date, clamping the day to the target month. */
    fun addMonths(epochDay: Long, months: Int, clampToDayOfMonth: Int? = null): Long {
        val cal = toCalendar(epochDay)
        val targetDay = clampToDayOfMonth ?: cal[Calendar.DAY_OF_MONTH]
        // Moving to day 1 first keeps Calendar from clamping on its own; the saved day is then
        // clamped to the new month, so January 31 plus one month gives February 28 in a non-leap
        // year. A clamp day lets callers keep an anchor of 31 across short months.
        cal[Calendar.DAY_OF_MONTH] = 1
        cal.add(Calendar.MONTH, months)
        val maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        cal[Calendar.DAY_OF_MONTH] = targetDay.coerceIn(1, maxDay)
        return cal.timeInMillis / MILLIS_PER_DAY
    }

    fun addYears(epochDay: Long, years: Int): Long {
        val cal = toCalendar(epochDay)
        val targetDay = cal[Calendar.DAY_OF_MONTH]
        cal[Calendar.DAY_OF_MONTH] = 1
        cal.add(Calendar.YEAR, years)
        // Same day-1 step as addMonths, so February 29 plus one year gives February 28.
        cal[Calendar.DAY_OF_MONTH] = targetDay.coerceIn(1, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
        return cal.timeInMillis / MILLIS_PER_DAY
    }

    fun formatShort(epochDay: Long): String =
        SimpleDateFormat("MMM d", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(toCalendar(epochDay).time)

    fun formatFull(epochDay: Long): String =
        SimpleDateFormat("MMM d, yyyy", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(toCalendar(epochDay).time)

    fun formatMonthYear(epochDay: Long): String =
        SimpleDateFormat("MMMM yyyy", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(toCalendar(epochDay).time)

    fun formatMonthShort(month1Based: Int): String {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            // The year is fixed because only the month name is printed; months outside 1..12 are
            // coerced to January or December.
            clear(); set(2026, (month1Based - 1).coerceIn(0, 11), 1)
        }
        return SimpleDateFormat("MMM", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(cal.time)
    }

    fun formatIso(epochDay: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(toCalendar(epochDay).time)

    /** Human label such as "Today", "Tomorrow", "In 4 days", "3 days ago", or full date. */
    fun relativeLabel(epochDay: Long, today: Long = todayEpochDay()): String {
        // A positive diff means a future date; more than a week away in either direction falls
        // back to the full date.
        val diff = epochDay - today
        return when {
            diff == 0L -> "Today"
            diff == -1L -> "Yesterday"
            diff == 1L -> "Tomorrow"
            diff in 2..7 -> "In $diff days"
            diff in -7..-2 -> "${-diff} days ago"
            else -> formatFull(epochDay)
        }
    }

    fun epochDayFromUtcMillis(utcMillis: Long): Long = utcMillis / MILLIS_PER_DAY

    fun utcMillisFromEpochDay(epochDay: Long): Long = epochDay * MILLIS_PER_DAY

    /** Calendar day-of-week for an epoch-day: [Calendar.SUNDAY]..[Calendar.SATURDAY]. */
    fun dayOfWeekOf(epochDay: Long): Int = toCalendar(epochDay)[Calendar.DAY_OF_WEEK]

    /** "1st", "2nd", "3rd", "4th", "11th", "21st" ... */
    fun ordinalDay(dayOfMonth: Int): String {
        val suffix = when {
            // The teens check comes first so 11, 12, 13 and 111 get "th"; 21 then gets "st" and 22
            // "nd".
            dayOfMonth % 100 in 11..13 -> "th"
            dayOfMonth % 10 == 1 -> "st"
            dayOfMonth % 10 == 2 -> "nd"
            dayOfMonth % 10 == 3 -> "rd"
            else -> "th"
        }
        return "$dayOfMonth$suffix"
    }

    fun weekdayShort(epochDay: Long): String =
        SimpleDateFormat("EEE", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(toCalendar(epochDay).time)

    fun weekdayFull(epochDay: Long): String =
        SimpleDateFormat("EEEE", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(toCalendar(epochDay).time)

    /**
     * Next occurrence of a recurring monthly payment on [dayOfMonth], on-or-after
     * [fromEpochDay]. The day is clamped to the month length, so a 31st-of-month
     * payment lands on the last day of shorter months.
     */
    fun nextMonthlyPaymentDate(dayOfMonth: Int, fromEpochDay: Long = todayEpochDay()): Long {
        val day = dayOfMonth.coerceIn(1, 31)
        val y = yearOf(fromEpochDay)
        val m = monthOf(fromEpochDay)
        // The day is capped to this month's length before comparing; if that date has passed, next
        // month is built from day 1 with the uncapped day. Day 31 from the 10th of a non-leap
        // February gives the 28th; day 15 from March 20 gives April 15.
        val thisMonth = of(y, m, day.coerceAtMost(daysInMonth(y, m)))
        return if (thisMonth >= fromEpochDay) thisMonth
        else addMonths(startOfMonth(fromEpochDay), 1, day)
    }

    /** Next occurrence of a weekly payment on [dayOfWeek] (Calendar day-of-week), on-or-after [fromEpochDay]. */
    fun nextWeeklyPaymentDate(dayOfWeek: Int, fromEpochDay: Long = todayEpochDay()): Long {
        val current = dayOfWeekOf(fromEpochDay)
        // Adding 7 before the modulo keeps the offset in 0..6 for dayOfWeek in 1..7; Friday (6)
        // asking for Monday (2) gives (2 - 6 + 7) % 7 = 3 days ahead.
        return fromEpochDay + ((dayOfWeek - current) + 7) % 7
    }

    /** One-line description of a recurring rule, seeded at its next due date. */
    fun describeRecurringSchedule(frequency: com.example.data.model.RecurrenceFrequency, nextEpochDay: Long): String = when (frequency) {
        com.example.data.model.RecurrenceFrequency.WEEKLY -> "Every ${weekdayFull(nextEpochDay)}"
        com.example.data.model.RecurrenceFrequency.BIWEEKLY -> "Every 2 wks (${weekdayShort(nextEpochDay)})"
        com.example.data.model.RecurrenceFrequency.MONTHLY -> "Monthly on the ${ordinalDay(dayOfMonthOf(nextEpochDay))}"
        com.example.data.model.RecurrenceFrequency.YEARLY -> "Yearly on ${formatShort(nextEpochDay)}"
    }

    /** The first [count] occurrence dates of a recurring rule starting at [firstEpochDay]. */
    fun upcomingPaymentDates(
        frequency: com.example.data.model.RecurrenceFrequency,
        firstEpochDay: Long,
        count: Int = 3,
    ): List<Long> {
        if (count <= 0) return emptyList()
        // Every monthly date is added from firstEpochDay with its day as the anchor, so clamping
        // never carries forward: a January 31 start gives January 31, February 28 in a non-leap
        // year, then March 31.
        val anchorDom = dayOfMonthOf(firstEpochDay)
        return (0 until count).map { index ->
            when (frequency) {
                com.example.data.model.RecurrenceFrequency.WEEKLY -> firstEpochDay + 7L * index
                com.example.data.model.RecurrenceFrequency.BIWEEKLY -> firstEpochDay + 14L * index
                com.example.data.model.RecurrenceFrequency.MONTHLY ->
                    if (index == 0) firstEpochDay else addMonths(firstEpochDay, index, anchorDom)
                com.example.data.model.RecurrenceFrequency.YEARLY ->
                    if (index == 0) firstEpochDay else addYears(firstEpochDay, index)
            }
        }
    }
}
